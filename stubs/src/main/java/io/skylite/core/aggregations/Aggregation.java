package io.skylite.core.aggregations;

import io.skylite.core.ParseField;
import java.util.Map;

/** Stand-in for the host's aggregation result, as the shard builds it or a client parses it. */
public interface Aggregation {
  String getName();

  String getType();

  Map<String, Object> getMetadata();

  /** Fields every rendered aggregation may carry. */
  final class CommonFields {
    public static final ParseField META = new ParseField("meta");

    private CommonFields() {}
  }
}
