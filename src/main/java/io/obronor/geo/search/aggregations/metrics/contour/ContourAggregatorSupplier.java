/*
 * Single-method type that the registry returns: from the name, search context, parent, both
 * values-source configs, settings and metadata it builds the aggregator, and it may throw
 * IOException.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

@FunctionalInterface
public interface ContourAggregatorSupplier {
    Aggregator build(
        String name,
        SearchExecutionContext searchContext,
        Aggregator parent,
        ValuesSourceConfig config,
        ValuesSourceConfig valueConfig,
        ContourAggregatorSettings settings,
        Map<String, Object> metadata) throws IOException;
}
