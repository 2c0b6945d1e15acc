package org.opensearch.index.query;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.geo.GeoPoint;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.index.query.QueryShardException;
import io.skylite.core.mapper.FieldMappers;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.document.LatLonShape;
import org.apache.lucene.document.ShapeField;
import org.apache.lucene.search.Query;

/**
 * Stand-in for the host's {@code geo_bounding_box} query on geo_point and geo_shape fields. Its
 * corners are live and are not range-checked when parsed (a request processor may still reproject
 * them); Lucene checks them when the query runs.
 */
public class GeoBoundingBoxQueryBuilder extends AbstractQueryBuilder<GeoBoundingBoxQueryBuilder> {
  public static final String NAME = "geo_bounding_box";
  private final String fieldName;
  private final GeoPoint topLeft = new GeoPoint(Double.NaN, Double.NaN);
  private final GeoPoint bottomRight = new GeoPoint(Double.NaN, Double.NaN);

  public GeoBoundingBoxQueryBuilder(String fieldName) {
    this.fieldName = fieldName;
  }

  public GeoBoundingBoxQueryBuilder(StreamInput in) throws IOException {
    super(in);
    fieldName = in.readString();
    setCorners(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
  }

  /**
   * Unlike the host, which by default refuses a top below the bottom and equal top and bottom or
   * left and right edges, this setter checks nothing.
   */
  public GeoBoundingBoxQueryBuilder setCorners(double top, double left, double bottom,
      double right) {
    topLeft.reset(top, left);
    bottomRight.reset(bottom, right);
    return this;
  }

  public String fieldName() {
    return fieldName;
  }

  public GeoPoint topLeft() {
    return topLeft;
  }

  public GeoPoint bottomRight() {
    return bottomRight;
  }

  /**
   * {@code {"<field>": {"top_left": P, "bottom_right": P}}} or {@code {"<field>": {"top": t,
   * "left": l, "bottom": b, "right": r}}}; a point P is {lat, lon}, [lon, lat] or "lat,lon".
   */
  public static GeoBoundingBoxQueryBuilder fromXContent(XContentParser parser)
      throws IOException {
    GeoBoundingBoxQueryBuilder outer = new GeoBoundingBoxQueryBuilder((String) null);
    Map.Entry<String, Object> field =
        QueryParsing.singleField(NAME, QueryParsing.body(parser, outer));
    if (!(field.getValue() instanceof Map<?, ?> box)) {
      throw new IllegalArgumentException("[" + NAME + "] needs an object of corners");
    }
    GeoBoundingBoxQueryBuilder query = new GeoBoundingBoxQueryBuilder(field.getKey());
    // Once top_left is present, every other key is ignored, so the host's validation_method, type
    // and ignore_unmapped are dropped silently here; without top_left, the host's
    // top_right/bottom_left and wkt forms fail in number().
    if (box.containsKey("top_left")) {
      double[] tl = FieldMappers.points(box.get("top_left"), true).get(0);
      double[] br = FieldMappers.points(box.get("bottom_right"), true).get(0);
      query.setCorners(tl[1], tl[0], br[1], br[0]);
    } else {
      query.setCorners(number(box, "top"), number(box, "left"), number(box, "bottom"),
          number(box, "right"));
    }
    return query.boost(outer.boost()).queryName(outer.queryName());
  }

  private static double number(Map<?, ?> box, String key) {
    if (!(box.get(key) instanceof Number n)) {
      throw new IllegalArgumentException("[" + NAME + "] needs a number for [" + key + "]");
    }
    return n.doubleValue();
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    out.writeString(fieldName);
    out.writeDouble(topLeft.lat());
    out.writeDouble(topLeft.lon());
    out.writeDouble(bottomRight.lat());
    out.writeDouble(bottomRight.lon());
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject(NAME).startObject(fieldName);
    builder.startObject("top_left").field("lat", topLeft.lat()).field("lon", topLeft.lon())
        .endObject();
    builder.startObject("bottom_right").field("lat", bottomRight.lat())
        .field("lon", bottomRight.lon()).endObject();
    builder.endObject();
    printBoostAndQueryName(builder);
    builder.endObject();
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
    return switch (type.typeName()) {
      case "geo_point" -> LatLonPoint.newBoxQuery(fieldName, bottomRight.lat(), topLeft.lat(),
          topLeft.lon(), bottomRight.lon());
      case "geo_shape" -> LatLonShape.newBoxQuery(fieldName, ShapeField.QueryRelation.INTERSECTS,
          bottomRight.lat(), topLeft.lat(), topLeft.lon(), bottomRight.lon());
      default -> throw new QueryShardException(context.getFullyQualifiedIndex(), "field ["
          + fieldName + "] is of type [" + type.typeName() + "], but [" + NAME
          + "] needs a geo_point or geo_shape field");
    };
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected boolean doEquals(GeoBoundingBoxQueryBuilder other) {
    return fieldName.equals(other.fieldName) && topLeft.toString().equals(other.topLeft.toString())
        && bottomRight.toString().equals(other.bottomRight.toString());
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(fieldName, topLeft.toString(), bottomRight.toString());
  }
}
