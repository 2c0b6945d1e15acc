/*
 * Single-method contract that registerAggregators binds to each aggregator constructor and that
 * the factory calls after a registry lookup, with the builder's size as maxVertices.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

/** Builds the concrete {@code convex_hull} aggregator for a resolved values source config. */
@FunctionalInterface
public interface ConvexHullAggregatorSupplier {
    Aggregator build(
        String name,
        SearchExecutionContext searchContext,
        Aggregator parent,
        ValuesSourceConfig valuesSourceConfig,
        int maxVertices,
        Map<String, Object> metadata
    ) throws IOException;
}
