/*
 * Turns the builder's settings into an aggregator per request. For a mapped field, it looks up the
 * supplier registered under ConvexHullAggregationBuilder.REGISTRY_KEY for the config's values
 * source type and builds it with the stored vertex cap. For an unmapped field, it builds a
 * geo-point aggregator directly.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.opensearch.search.aggregations.support.ValuesSourceAggregatorFactory;

/**
 * Creates the {@code convex_hull} aggregator registered for the field's values source type. An
 * unmapped field gets a geo-point aggregator, which then has no values to collect.
 */
class ConvexHullAggregatorFactory extends ValuesSourceAggregatorFactory {

    /**
     * The builder's size, forwarded unchanged to every aggregator this factory creates.
     */
    private final int maxVertices;

    ConvexHullAggregatorFactory(
        String name,
        ValuesSourceConfig config,
        int maxVertices,
        AggregationContext context,
        AggregatorFactory parent,
        AggregatorFactories.Builder subFactoriesBuilder,
        Map<String, Object> metadata
    ) throws IOException {
        super(name, config, context, parent, subFactoriesBuilder, metadata);
        this.maxVertices = maxVertices;
    }

    @Override
    protected Aggregator createUnmapped(SearchExecutionContext searchContext, Aggregator parent, Map<String, Object> metadata)
        throws IOException {
        // With no values in the config, the aggregator's collector is a no-op and buildAggregation
        // returns the empty result, with no vertices and count 0.
        return new GeoPointConvexHullAggregator(name, searchContext, parent, config, maxVertices, metadata);
    }

    @Override
    protected Aggregator doCreateInternal(
        SearchExecutionContext searchContext,
        Aggregator parent,
        CardinalityUpperBound cardinality,
        Map<String, Object> metadata
    ) throws IOException {
        // The registry picks the supplier by the config's values source type; cardinality goes
        // unused here, since each aggregator grows its per-bucket arrays on demand.
        return context.getAggregationRegistry()
            .getAggregator(ConvexHullAggregationBuilder.REGISTRY_KEY, config)
            .build(name, searchContext, parent, config, maxVertices, metadata);
    }

    @Override
    protected boolean supportsConcurrentSegmentSearch() {
        // Concurrent segments may be collected; every aggregator instance keeps its own hull and
        // count arrays.
        return true;
    }
}
