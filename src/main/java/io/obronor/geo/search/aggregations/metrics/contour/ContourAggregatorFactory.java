/*
 * Builds the contour aggregator for one request, keeping a second values-source config, the result
 * settings and a registry key beside what the parent factory holds. When the field is unmapped it
 * constructs a GeoContourAggregator directly. Otherwise it asks the context's aggregation registry
 * for the supplier registered under the key for this config, and that supplier builds the
 * aggregator from the same arguments.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.opensearch.search.aggregations.support.ValuesSourceAggregatorFactory;

public class ContourAggregatorFactory extends ValuesSourceAggregatorFactory {

    /**
     * Values source for the values summed per cell, passed unchanged to the aggregator on both the
     * unmapped and the mapped path.
     */
    private final ValuesSourceConfig valueConfig;
    private final ContourAggregatorSettings settings;
    /**
     * Used only in doCreateInternal, where together with config it picks the supplier.
     */
    private final AggregationRegistry.RegistryKey<ContourAggregatorSupplier> registryKey;

    ContourAggregatorFactory(String name, ValuesSourceConfig config, ValuesSourceConfig valueConfig, ContourAggregatorSettings settings, AggregationRegistry.RegistryKey<ContourAggregatorSupplier> registryKey, AggregationContext context, AggregatorFactory parent, AggregatorFactories.Builder subFactoriesBuilder, Map<String, Object> metadata) throws IOException {
        super(name, config, context, parent, subFactoriesBuilder, metadata);
        this.valueConfig = valueConfig;
        this.settings = settings;
        this.registryKey = registryKey;
    }

    @Override
    protected Aggregator createUnmapped(SearchExecutionContext searchContext, Aggregator parent, Map<String, Object> metadata)
        throws IOException {
        // Bypasses the registry, so the unmapped case always gets this one aggregator type
        // whatever the key.
        return new GeoContourAggregator(name, searchContext, parent, config, valueConfig, settings, metadata);
    }

    @Override
    protected Aggregator doCreateInternal(
        SearchExecutionContext searchContext,
        Aggregator parent,
        CardinalityUpperBound cardinality,
        Map<String, Object> metadata) throws IOException {
        // The supplier found depends on both the key and the values source in config.
        ContourAggregatorSupplier supplier = context
            .getAggregationRegistry()
            .getAggregator(registryKey, config);

        return supplier.build(name, searchContext, parent, config, valueConfig, settings, metadata);
    }

    @Override
    protected boolean supportsConcurrentSegmentSearch() {
        // Declares that aggregators from this factory may run over segments concurrently.
        return true;
    }
}
