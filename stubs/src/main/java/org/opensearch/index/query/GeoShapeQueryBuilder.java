package org.opensearch.index.query;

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
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.index.query.QueryShardException;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
    if (type == null) {
      throw new QueryShardException(context.getFullyQualifiedIndex(),
          "failed to find geo field [" + fieldName + "]");
    }
    LatLonGeometry[] geometries = latLon(shape).toArray(LatLonGeometry[]::new);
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

  /** Lucene's geometries of a shape; Lucene checks their ranges. */
  private static List<LatLonGeometry> latLon(Geometry shape) {
    List<LatLonGeometry> out = new ArrayList<>();
    shape.visit(new GeometryVisitor<Void, RuntimeException>() {
      @Override
      public Void visit(Circle c) {
        out.add(new org.apache.lucene.geo.Circle(c.getY(), c.getX(), c.getRadiusMeters()));
        return null;
      }

      @Override
      public Void visit(Ellipse e) {
        return CircleUtils.ellipseToRegularGeoShapePolygon(e, 64).visit(this);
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
        out.add(new org.apache.lucene.geo.Line(line.getY(), line.getX()));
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
        out.add(new org.apache.lucene.geo.Point(p.getY(), p.getX()));
        return null;
      }

      @Override
      public Void visit(Polygon polygon) {
        org.apache.lucene.geo.Polygon[] holes =
            new org.apache.lucene.geo.Polygon[polygon.getNumberOfHoles()];
        for (int i = 0; i < holes.length; i++) {
          holes[i] = new org.apache.lucene.geo.Polygon(polygon.getHole(i).getY(),
              polygon.getHole(i).getX());
        }
        out.add(new org.apache.lucene.geo.Polygon(polygon.getPolygon().getY(),
            polygon.getPolygon().getX(), holes));
        return null;
      }

      @Override
      public Void visit(Rectangle r) {
        out.add(new org.apache.lucene.geo.Rectangle(r.getMinY(), r.getMaxY(), r.getMinX(),
            r.getMaxX()));
        return null;
      }
    });
    return out;
  }
}
