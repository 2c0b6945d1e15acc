package org.opensearch.index.query;

import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.utils.GeoJson;
import io.skylite.common.geometry.utils.WellKnownText;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.geo.ShapeRelation;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import org.opensearch.common.geo.GeometryParser;

/**
 * Stand-in for the host's base of the queries by a shape: a field, the shape and the relation
 * sought. The shape is parsed (GeoJSON or WKT) without a range check, since a request processor
 * may still reproject it; it crosses to the shards as WKT.
 */
public abstract class AbstractGeometryQueryBuilder<QB extends AbstractGeometryQueryBuilder<QB>>
    extends AbstractQueryBuilder<QB> {
  protected static final GeometryParser SHAPE_PARSER = new GeometryParser(true, true, true);

  protected final String fieldName;
  protected Geometry shape;
  protected ShapeRelation relation = ShapeRelation.INTERSECTS;

  protected AbstractGeometryQueryBuilder(String fieldName, Geometry shape) {
    this.fieldName = fieldName;
    this.shape = shape;
  }

  protected AbstractGeometryQueryBuilder(StreamInput in) throws IOException {
    super(in);
    fieldName = in.readString();
    shape = WellKnownText.INSTANCE.fromWKT(in.readString());
    relation = in.readEnum(ShapeRelation.class);
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    out.writeString(fieldName);
    out.writeString(WellKnownText.INSTANCE.toWKT(shape));
    out.writeEnum(relation);
  }

  public String fieldName() {
    return fieldName;
  }

  /** The shape; null would mean an indexed shape, which this stand-in does not take. */
  public Geometry shape() {
    return shape;
  }

  @SuppressWarnings("unchecked")
  public QB shape(Geometry shape) {
    this.shape = shape;
    return (QB) this;
  }

  public ShapeRelation relation() {
    return relation;
  }

  @SuppressWarnings("unchecked")
  public QB relation(ShapeRelation relation) {
    this.relation = relation;
    return (QB) this;
  }

  /**
   * Parses {@code {"<field>": {"shape": GeoJSON or WKT, "relation": r}, "boost"?, "_name"?}} into
   * the builder that {@code factory} makes from the field and the shape.
   */
  protected static <Q extends AbstractGeometryQueryBuilder<Q>> Q parse(String name,
      XContentParser parser, BiFunction<String, Geometry, Q> factory) throws IOException {
    Q outer = factory.apply(null, null);
    Map.Entry<String, Object> field =
        QueryParsing.singleField(name, QueryParsing.body(parser, outer));
    if (!(field.getValue() instanceof Map<?, ?> options) || options.get("shape") == null) {
      throw new IllegalArgumentException("[" + name + "] query needs a [shape]");
    }
    Q query = factory.apply(field.getKey(), SHAPE_PARSER.parseGeometry(options.get("shape")));
    for (Map.Entry<?, ?> e : options.entrySet()) {
      switch (String.valueOf(e.getKey())) {
        case "shape" -> {}
        case "relation" -> query.relation(ShapeRelation.getRelationByName(e.getValue().toString()));
        default -> throw new IllegalArgumentException(
            "[" + name + "] query does not support [" + e.getKey() + "]");
      }
    }
    return query.boost(outer.boost()).queryName(outer.queryName());
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject(getWriteableName()).startObject(fieldName)
        .field("shape", GeoJson.toMap(shape)).field("relation", relation.getRelationName())
        .endObject();
    printBoostAndQueryName(builder);
    builder.endObject();
  }

  @Override
  protected boolean doEquals(QB other) {
    return fieldName.equals(other.fieldName) && relation == other.relation
        && WellKnownText.INSTANCE.toWKT(shape).equals(WellKnownText.INSTANCE.toWKT(other.shape));
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(fieldName, relation, WellKnownText.INSTANCE.toWKT(shape));
  }
}
