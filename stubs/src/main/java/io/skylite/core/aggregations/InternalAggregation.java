package io.skylite.core.aggregations;

import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host's shard-level aggregation result. It crosses to the coordinator as a named
 * writeable, where the partials of one name are reduced into one.
 */
public abstract class InternalAggregation implements Aggregation, NamedWriteable, ToXContent {
  /** The {@code typed_keys} rendering parameter. */
  public static final String TYPED_KEYS = "typed_keys";

  protected final String name;
  protected final Map<String, Object> metadata;

  protected InternalAggregation(String name, Map<String, Object> metadata) {
    this.name = name;
    this.metadata = metadata;
  }

  protected InternalAggregation(StreamInput in) throws IOException {
    name = in.readString();
    metadata = in.readBoolean() ? in.readMap() : null;
  }

  @Override
  public final void writeTo(StreamOutput out) throws IOException {
    out.writeString(name);
    out.writeBoolean(metadata != null);
    if (metadata != null) {
      out.writeMap(metadata);
    }
    doWriteTo(out);
  }

  protected abstract void doWriteTo(StreamOutput out) throws IOException;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getType() {
    return getWriteableName();
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  /** Reduces the partials of this aggregation (this one among them) into one. */
  public abstract InternalAggregation reduce(
      List<InternalAggregation> aggregations, ReduceContext reduceContext);

  /** Whether a single partial must be reduced too. */
  protected boolean mustReduceOnSingleInternalAgg() {
    return false;
  }

  /** The value at a buckets path. */
  public Object getProperty(List<String> path) {
    if (path.isEmpty()) {
      return this;
    }
    throw new IllegalArgumentException("path not supported for [" + name + "]: " + path);
  }

  /** Renders {@code "<name>"} ({@code "<type>#<name>"} under typed_keys) with meta and body. */
  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject(
        params.paramAsBoolean(TYPED_KEYS, false) ? getType() + "#" + name : name);
    if (metadata != null) {
      builder.field(CommonFields.META.getPreferredName(), metadata);
    }
    doXContentBody(builder, params);
    return builder.endObject();
  }

  public abstract XContentBuilder doXContentBody(XContentBuilder builder, Params params)
      throws IOException;

  @Override
  public boolean equals(Object o) {
    return o != null
        && getClass() == o.getClass()
        && name.equals(((InternalAggregation) o).name)
        && Objects.equals(metadata, ((InternalAggregation) o).metadata);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, metadata);
  }

  /** What a reduce may know; the stand-in reduces once, on the coordinator. */
  public static class ReduceContext {}
}
