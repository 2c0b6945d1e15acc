package org.opensearch.search.aggregations.metrics;

import io.skylite.core.aggregations.Aggregation;

/** Stand-in for the host's numeric metric results. */
public interface NumericMetricsAggregation extends Aggregation {
  /** A metric of one value, such as {@code avg}. */
  interface SingleValue extends NumericMetricsAggregation {
    double value();
  }
}
