package org.opensearch.index.query;

import io.skylite.common.geometry.Geometry;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.geo.GeoShapeIndexer;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.index.query.QueryShardException;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.document.LatLonShape;
import org.apache.lucene.geo.LatLonGeometry;
import org.apache.lucene.search.Query;

/**
 * Stand-in for the host's {@code geo_shape} query: documents whose geo_shape or geo_point values
 * stand in the relation to the shape (x = lon, y = lat), through Lucene's LatLonShape and
 * LatLonPoint queries.
 */
public class GeoShapeQueryBuilder extends AbstractGeometryQueryBuilder<GeoShapeQueryBuilder> {
  public static final String NAME = "geo_shape";

  public GeoShapeQueryBuilder(String fieldName, Geometry shape) {
    super(fieldName, shape);
  }

  public GeoShapeQueryBuilder(StreamInput in) throws IOException {
    super(in);
  }

  public static GeoShapeQueryBuilder fromXContent(XContentParser parser) throws IOException {
    return parse(NAME, parser, GeoShapeQueryBuilder::new);
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected Query doToQuery(QueryShardContext context) {
    MappedFieldType type = context.getFieldType(fieldName);
    // An unmapped field always throws here, whereas the host gives a match-nothing query when
    // ignore_unmapped is set.
    if (type == null) {
      throw new QueryShardException(context.getFullyQualifiedIndex(),
          "failed to find geo field [" + fieldName + "]");
    }
    LatLonGeometry[] geometries =
        GeoShapeIndexer.latLonGeometries(shape).toArray(LatLonGeometry[]::new);
    return switch (type.typeName()) {
      case "geo_shape" ->
          LatLonShape.newGeometryQuery(fieldName, relation.getLuceneRelation(), geometries);
      case "geo_point" ->
          LatLonPoint.newGeometryQuery(fieldName, relation.getLuceneRelation(), geometries);
      default -> throw new QueryShardException(context.getFullyQualifiedIndex(), "field ["
          + fieldName + "] is of type [" + type.typeName() + "], but [" + NAME
          + "] needs a geo_shape or geo_point field");
    };
  }
}
