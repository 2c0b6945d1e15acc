package org.opensearch.search.aggregations.metrics;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.Map;

/** Stand-in for the host's base of metric aggregators: leaf aggregators without sub-aggregators. */
public abstract class MetricsAggregator extends Aggregator {
  protected MetricsAggregator(
      String name, SearchExecutionContext context, Aggregator parent, Map<String, Object> metadata)
      throws IOException {
    super(name, context, parent, metadata);
  }
}
