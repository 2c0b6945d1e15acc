package io.skylite.core.aggregations;

import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host's builder of an aggregation: its name, metadata and sub-aggregations. It
 * crosses to the shards as a named writeable under {@link #getWriteableName()}.
 */
public abstract class AggregationBuilder implements NamedWriteable, ToXContent {
  protected final String name;
  protected Map<String, Object> metadata;
  protected AggregatorFactories.Builder factoriesBuilder = AggregatorFactories.builder();

  protected AggregationBuilder(String name) {
    if (name == null) {
      throw new IllegalArgumentException("[name] must not be null");
    }
    this.name = name;
  }

  protected AggregationBuilder(
      AggregationBuilder clone,
      AggregatorFactories.Builder factoriesBuilder,
      Map<String, Object> metadata) {
    this.name = clone.name;
    this.factoriesBuilder = factoriesBuilder;
    this.metadata = metadata;
  }

  protected AggregationBuilder(StreamInput in) throws IOException {
    name = in.readString();
    metadata = in.readBoolean() ? in.readMap() : null;
    factoriesBuilder = new AggregatorFactories.Builder(in);
  }

  @Override
  public final void writeTo(StreamOutput out) throws IOException {
    out.writeString(name);
    out.writeBoolean(metadata != null);
    if (metadata != null) {
      out.writeMap(metadata);
    }
    factoriesBuilder.writeTo(out);
    doWriteTo(out);
  }

  protected abstract void doWriteTo(StreamOutput out) throws IOException;

  public String getName() {
    return name;
  }

  public abstract String getType();

  @Override
  public String getWriteableName() {
    return getType();
  }

  public AggregationBuilder setMetadata(Map<String, Object> metadata) {
    this.metadata = metadata;
    return this;
  }

  public AggregationBuilder subAggregation(AggregationBuilder aggregation) {
    factoriesBuilder.addAggregator(aggregation);
    return this;
  }

  public AggregationBuilder subAggregations(AggregatorFactories.Builder subFactories) {
    subFactories.getAggregatorFactories().forEach(this::subAggregation);
    return this;
  }

  /** A copy with other sub-aggregations and metadata. */
  protected abstract AggregationBuilder shallowCopy(
      AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata);

  /** Checks, once parsed, what the parser could not (IAE when invalid). */
  protected void validate() {}

  /** Builds the aggregation's factory on a shard. */
  public final AggregatorFactory build(AggregationContext context, AggregatorFactory parent)
      throws IOException {
    return doBuild(context, parent, factoriesBuilder);
  }

  protected abstract AggregatorFactory doBuild(
      AggregationContext context,
      AggregatorFactory parent,
      AggregatorFactories.Builder subFactoriesBuilder)
      throws IOException;

  /** Writes {@code "<name>": {"<type>": {...}, "meta"?: {...}, "aggs"?: {...}}}. */
  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject(name);
    if (metadata != null) {
      builder.field(Aggregation.CommonFields.META.getPreferredName(), metadata);
    }
    builder.field(getType());
    internalXContent(builder, params);
    if (factoriesBuilder.count() > 0) {
      builder.field("aggs");
      factoriesBuilder.toXContent(builder, params);
    }
    return builder.endObject();
  }

  /** Writes the object under the type's name. */
  protected abstract XContentBuilder internalXContent(XContentBuilder builder, Params params)
      throws IOException;

  @Override
  public boolean equals(Object o) {
    return o instanceof AggregationBuilder other
        && getClass() == other.getClass()
        && name.equals(other.name)
        && Objects.equals(metadata, other.metadata)
        && factoriesBuilder.equals(other.factoriesBuilder);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), name, metadata, factoriesBuilder);
  }
}
