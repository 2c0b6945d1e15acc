/*
 * The planar shape query: documents whose shape or point field values stand in the relation to a
 * shape given inline, in the field's own units. Shape fields go through Lucene's XYShape queries
 * (every relation); point fields through XYPointField's geometry query, which serves intersects
 * and within (the same for points). Circles and ellipses become regular polygons.
 *
 * <code>
 * { "shape": { "xy": { "shape": {"type": "Polygon", "coordinates": [...]}, "relation": "intersects" } } }
 * </code>
 */
package io.obronor.geo.search.query;

import io.obronor.geo.mapper.ShapeIndexer;
import io.skylite.common.geometry.Geometry;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.geo.ShapeRelation;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.index.query.QueryShardException;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;

import org.apache.lucene.document.XYPointField;
import org.apache.lucene.document.XYShape;
import org.apache.lucene.geo.XYGeometry;
import org.apache.lucene.search.Query;
import org.opensearch.index.query.AbstractGeometryQueryBuilder;

public class ShapeQueryBuilder extends AbstractGeometryQueryBuilder<ShapeQueryBuilder> {

    public static final String NAME = "shape";

    public ShapeQueryBuilder(String fieldName, Geometry shape) {
        super(fieldName, shape);
    }

    public ShapeQueryBuilder(StreamInput in) throws IOException {
        super(in);
    }

    public static ShapeQueryBuilder fromXContent(XContentParser parser) throws IOException {
        return parse(NAME, parser, ShapeQueryBuilder::new);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    protected Query doToQuery(QueryShardContext context) {
        MappedFieldType type = context.getFieldType(fieldName);
        if (type == null) {
            throw new QueryShardException(context.getFullyQualifiedIndex(), "failed to find shape or point field [" + fieldName + "]");
        }
        XYGeometry[] geometries = ShapeIndexer.xyGeometries(shape).toArray(XYGeometry[]::new);
        if (type.typeName().equals("shape")) {
            return XYShape.newGeometryQuery(fieldName, relation.getLuceneRelation(), geometries);
        }
        if (type.typeName().equals("point")) {
            if (relation != ShapeRelation.INTERSECTS && relation != ShapeRelation.WITHIN) {
                throw new QueryShardException(context.getFullyQualifiedIndex(),
                    "[" + NAME + "] on the point field [" + fieldName + "] does not take the relation [" + relation.getRelationName() + "]");
            }
            return XYPointField.newGeometryQuery(fieldName, geometries);
        }
        throw new QueryShardException(context.getFullyQualifiedIndex(), "field [" + fieldName + "] is of type [" + type.typeName()
            + "], but [" + NAME + "] needs a shape or point field");
    }
}
