package org.opensearch.search.aggregations;

import io.skylite.core.aggregations.Aggregation;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.Map;

/** Stand-in for the host's aggregation result parsed back on the client from its rendering. */
public abstract class ParsedAggregation implements Aggregation, ToXContent {
  private String name;
  protected Map<String, Object> metadata;

  protected void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  /** Renders {@code "<name>"} ({@code "<type>#<name>"} under typed_keys) with meta and body. */
  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject(params.paramAsBoolean("typed_keys", false) ? getType() + "#" + name : name);
    if (metadata != null) {
      builder.field(CommonFields.META.getPreferredName(), metadata);
    }
    doXContentBody(builder, params);
    return builder.endObject();
  }

  protected abstract XContentBuilder doXContentBody(XContentBuilder builder, Params params)
      throws IOException;
}
