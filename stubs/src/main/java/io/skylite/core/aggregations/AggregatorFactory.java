/*
 * Keeps an aggregation's name and metadata, builds its sub-factories with itself as parent while
 * it is constructed, and hands the metadata to createInternal on each create.
 */
package io.skylite.core.aggregations;

import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.Map;

/** Stand-in for the host's per-shard factory of an aggregation's aggregators. */
public abstract class AggregatorFactory {
  protected final String name;
  protected final AggregatorFactories factories;
  protected final Map<String, Object> metadata;

  protected AggregatorFactory(
      String name,
      AggregationContext context,
      AggregatorFactory parent,
      AggregatorFactories.Builder subFactoriesBuilder,
      Map<String, Object> metadata)
      throws IOException {
    this.name = name;
    this.metadata = metadata;
    this.factories = subFactoriesBuilder.build(context, this);
  }

  public String name() {
    return name;
  }

  /** Creates the aggregator, under {@code parent} (null at the top level). */
  public final Aggregator create(
      SearchExecutionContext searchContext, Aggregator parent, CardinalityUpperBound cardinality)
      throws IOException {
    return createInternal(searchContext, parent, cardinality, metadata);
  }

  protected abstract Aggregator createInternal(
      SearchExecutionContext searchContext,
      Aggregator parent,
      CardinalityUpperBound cardinality,
      Map<String, Object> metadata)
      throws IOException;
}
