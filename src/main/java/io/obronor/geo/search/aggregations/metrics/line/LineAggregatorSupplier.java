/*
 * Contract the line factory calls to build an aggregator from the geometry config, the separate
 * sort config and the shared settings.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

/**
 * Builds the aggregator for a line metric from its geometry and sort configurations.
 */
@FunctionalInterface
public interface LineAggregatorSupplier {
    /**
     * The parameters match LineAggregator's constructor in order, so a subclass constructor with
     * them can serve as a method reference.
     */
    Aggregator build(
            String name,
            SearchExecutionContext context,
            Aggregator parent,
            ValuesSourceConfig config,
            ValuesSourceConfig sortConfig,
            LineAggregatorSettings settings,
            Map<String, Object> metadata
    ) throws IOException;
}
