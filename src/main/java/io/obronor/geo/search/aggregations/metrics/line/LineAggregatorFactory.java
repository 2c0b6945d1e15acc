/*
 * Builds the line aggregators for one geometry config, with a separate sort config and shared
 * settings. Fields that map to values go through doCreateInternal, which looks up a supplier in
 * the aggregation registry; unmapped fields go through createUnmapped, which always uses the fixed
 * unmappedSupplier. Both paths hand the supplier the same name, both configs, the settings and the
 * metadata. The cardinality bound is not passed on.
 */
package io.obronor.geo.search.aggregations.metrics.line;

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

/**
 * Shared factory for the line metrics; the aggregator is looked up in the registry under {@code registryKey}.
 */
class LineAggregatorFactory extends ValuesSourceAggregatorFactory {

    /**
     * The sort config travels beside the geometry config held by the superclass; it and the
     * settings reach the supplier unchanged on both paths.
     */
    private final ValuesSourceConfig sortConfig;
    private final LineAggregatorSettings settings;
    private final AggregationRegistry.RegistryKey<LineAggregatorSupplier> registryKey;
    private final LineAggregatorSupplier unmappedSupplier;

    LineAggregatorFactory(
            String name,
            ValuesSourceConfig config,
            ValuesSourceConfig sortConfig,
            LineAggregatorSettings settings,
            AggregationRegistry.RegistryKey<LineAggregatorSupplier> registryKey,
            LineAggregatorSupplier unmappedSupplier,
            AggregationContext context,
            AggregatorFactory parent,
            AggregatorFactories.Builder subFactoriesBuilder,
            Map<String, Object> metadata
    ) throws IOException {
        super(name, config, context, parent, subFactoriesBuilder, metadata);
        this.sortConfig = sortConfig;
        this.settings = settings;
        this.registryKey = registryKey;
        this.unmappedSupplier = unmappedSupplier;
    }

    @Override
    protected Aggregator createUnmapped(
            SearchExecutionContext searchContext,
            Aggregator parent,
            Map<String, Object> metadata
    ) throws IOException {
        // The registry is bypassed here, so the same supplier serves every unmapped field whatever
        // its type.
        return unmappedSupplier.build(name, searchContext, parent, config, sortConfig, settings,  metadata);
    }

    @Override
    protected Aggregator doCreateInternal(
            SearchExecutionContext searchContext,
            Aggregator parent,
            CardinalityUpperBound cardinality,
            Map<String, Object> metadata
    ) throws IOException {
        // The supplier is chosen by registryKey together with the geometry config, so the field's
        // values-source type decides which concrete aggregator is built.
        LineAggregatorSupplier supplier =
                context.getAggregationRegistry().getAggregator(
                        registryKey, config);
        return supplier.build(name, searchContext, parent, config, sortConfig, settings, metadata);
    }

    @Override
    protected boolean supportsConcurrentSegmentSearch() {
        // Declares that these aggregators may run with concurrent segment search.
        return true;
    }
}
