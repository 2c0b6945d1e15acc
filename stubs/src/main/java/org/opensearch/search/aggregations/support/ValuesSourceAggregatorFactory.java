/*
 * Chooses, on each shard, between an aggregator for a field that has values and one for an
 * unmapped field, and keeps the resolved config and context for subclasses.
 */
package org.opensearch.search.aggregations.support;

import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the host's factory of aggregators over a values source: an unmapped field without
 * {@code missing} gets {@link #createUnmapped}, any other {@link #doCreateInternal}.
 */
public abstract class ValuesSourceAggregatorFactory extends AggregatorFactory {
  protected final ValuesSourceConfig config;
  protected final AggregationContext context;

  protected ValuesSourceAggregatorFactory(
      String name,
      ValuesSourceConfig config,
      AggregationContext context,
      AggregatorFactory parent,
      AggregatorFactories.Builder subFactoriesBuilder,
      Map<String, Object> metadata)
      throws IOException {
    super(name, context, parent, subFactoriesBuilder, metadata);
    this.config = config;
    this.context = context;
  }

  @Override
  protected Aggregator createInternal(
      SearchExecutionContext searchContext,
      Aggregator parent,
      CardinalityUpperBound cardinality,
      Map<String, Object> metadata)
      throws IOException {
    return config.hasValues()
        ? doCreateInternal(searchContext, parent, cardinality, metadata)
        : createUnmapped(searchContext, parent, metadata);
  }

  protected abstract Aggregator createUnmapped(
      SearchExecutionContext searchContext, Aggregator parent, Map<String, Object> metadata)
      throws IOException;

  protected abstract Aggregator doCreateInternal(
      SearchExecutionContext searchContext,
      Aggregator parent,
      CardinalityUpperBound cardinality,
      Map<String, Object> metadata)
      throws IOException;

  /** Whether one aggregator per segment slice may run; the stand-in runs a single slice. */
  protected boolean supportsConcurrentSegmentSearch() {
    return false;
  }
}
