/*
 * The planar shape query: documents whose shape or point field values stand in the relation to a
 * shape given inline, in the field's own units. Shape fields go through Lucene's XYShape queries
 * (every relation); point fields through XYPointField's geometry query, which serves intersects
 * and within (the same for points). Circles stay circles, ellipses become regular polygons.
 *
 * <code>
 * { "shape": { "xy": { "shape": {"type": "Polygon", "coordinates": [...]}, "relation": "intersects" } } }
 * </code>
 */
package io.obronor.geo.search.query;

import io.skylite.common.geometry.Circle;
import io.skylite.common.geometry.Ellipse;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.GeometryCollection;
import io.skylite.common.geometry.GeometryVisitor;
import io.skylite.common.geometry.Line;
import io.skylite.common.geometry.LinearRing;
import io.skylite.common.geometry.MultiLine;
import io.skylite.common.geometry.MultiPoint;
import io.skylite.common.geometry.MultiPolygon;
import io.skylite.common.geometry.Point;
import io.skylite.common.geometry.Polygon;
import io.skylite.common.geometry.Rectangle;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.geo.CircleUtils;
import io.skylite.core.geo.ShapeRelation;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.index.query.QueryShardException;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.XYPointField;
import org.apache.lucene.document.XYShape;
import org.apache.lucene.geo.XYCircle;
import org.apache.lucene.geo.XYGeometry;
import org.apache.lucene.geo.XYLine;
import org.apache.lucene.geo.XYPoint;
import org.apache.lucene.geo.XYPolygon;
import org.apache.lucene.geo.XYRectangle;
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
        XYGeometry[] geometries = xy(shape).toArray(XYGeometry[]::new);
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

    /** Lucene's planar geometries of a shape; Lucene checks that the values are finite floats. */
    private static List<XYGeometry> xy(Geometry shape) {
        List<XYGeometry> out = new ArrayList<>();
        shape.visit(new GeometryVisitor<Void, RuntimeException>() {
            @Override
            public Void visit(Circle c) {
                out.add(new XYCircle((float) c.getX(), (float) c.getY(), (float) c.getRadiusMeters()));
                return null;
            }

            @Override
            public Void visit(Ellipse e) {
                return CircleUtils.createRegularEllipsePolygon(e, 64).visit(this);
            }

            @Override
            public Void visit(GeometryCollection<?> collection) {
                for (Geometry g : collection) {
                    g.visit(this);
                }
                return null;
            }

            @Override
            public Void visit(Line line) {
                out.add(new XYLine(floats(line.getX()), floats(line.getY())));
                return null;
            }

            @Override
            public Void visit(LinearRing ring) {
                return visit((Line) ring);
            }

            @Override
            public Void visit(MultiLine multiLine) {
                return visit((GeometryCollection<?>) multiLine);
            }

            @Override
            public Void visit(MultiPoint multiPoint) {
                return visit((GeometryCollection<?>) multiPoint);
            }

            @Override
            public Void visit(MultiPolygon multiPolygon) {
                return visit((GeometryCollection<?>) multiPolygon);
            }

            @Override
            public Void visit(Point p) {
                out.add(new XYPoint((float) p.getX(), (float) p.getY()));
                return null;
            }

            @Override
            public Void visit(Polygon polygon) {
                XYPolygon[] holes = new XYPolygon[polygon.getNumberOfHoles()];
                for (int i = 0; i < holes.length; i++) {
                    holes[i] = new XYPolygon(floats(polygon.getHole(i).getX()), floats(polygon.getHole(i).getY()));
                }
                out.add(new XYPolygon(floats(polygon.getPolygon().getX()), floats(polygon.getPolygon().getY()), holes));
                return null;
            }

            @Override
            public Void visit(Rectangle r) {
                out.add(new XYRectangle((float) r.getMinX(), (float) r.getMaxX(), (float) r.getMinY(), (float) r.getMaxY()));
                return null;
            }
        });
        return out;
    }

    private static float[] floats(double[] values) {
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (float) values[i];
        }
        return out;
    }
}
