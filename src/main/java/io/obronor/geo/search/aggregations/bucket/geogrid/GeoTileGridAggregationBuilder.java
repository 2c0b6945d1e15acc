/*
 * Builds and carries the geotile_grid aggregation request: it parses the JSON with precision and
 * size, writes the request to the wire and reads it back, and turns it into aggregator factories.
 * precision and size flow from here into every GeoTileGridAggregator the factory creates. size
 * also goes into each InternalGeoTileGrid, so the final reduce can trim. A mapped field gets its
 * aggregator through the registry key that registerAggregators bound to geo_point values; an
 * unmapped field gets one with no values, which collects nothing.
 */
package io.obronor.geo.search.aggregations.bucket.geogrid;

import io.skylite.core.ParseField;
import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.values.GeoPointValuesSource;
import io.skylite.core.aggregations.values.GeoValuesSourceType;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.aggregations.values.ValuesSourceType;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.geo.GeoTileUtils;
import io.skylite.core.search.internal.SearchExecutionContext;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.opensearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.opensearch.search.aggregations.support.ValuesSourceAggregatorFactory;

/**
 * Builder for the {@code geotile_grid} bucket aggregation: the documents of a {@code geo_point}
 * field bucketed by the Web Mercator map tile of {@code precision} (0..29) their points fall in.
 * The {@code size} fullest tiles are kept, keyed {@code "z/x/y"}, each with its sub-aggregations.
 */
public class GeoTileGridAggregationBuilder extends ValuesSourceAggregationBuilder<GeoTileGridAggregationBuilder> {

    /**
     * The one name shared by the JSON parser, the registry key, the getType result and
     * InternalGeoTileGrid's writeable name.
     */
    public static final String NAME = "geotile_grid";

    static final ParseField PRECISION_FIELD = new ParseField("precision");
    static final ParseField SIZE_FIELD = new ParseField("size");

    /**
     * Applied when a request omits precision; zoom 7 means 128 tiles on each axis.
     */
    public static final int DEFAULT_PRECISION = 7;
    /**
     * Applied when a request omits size.
     */
    public static final int DEFAULT_SIZE = 10000;

    public static final AggregationRegistry.RegistryKey<GeoTileGridAggregator.Supplier> REGISTRY_KEY =
        new AggregationRegistry.RegistryKey<>(NAME, GeoTileGridAggregator.Supplier.class);

    /**
     * Binds the geo_point values source type to the aggregator's constructor, which fits the
     * Supplier signature; doCreateInternal looks it up again under the same key.
     */
    public static void registerAggregators(AggregationRegistry.Builder builder) {
        builder.register(REGISTRY_KEY, GeoValuesSourceType.GEOPOINT, GeoTileGridAggregator::new, true);
    }

    public static final ObjectParser<GeoTileGridAggregationBuilder, String> PARSER = ObjectParser.fromBuilder(
        NAME,
        GeoTileGridAggregationBuilder::new
    );
    static {
        // Adds the shared values source fields to this parser before the two fields of this
        // aggregation.
        ValuesSourceAggregationBuilder.declareFields(PARSER, false, false, false);
        // Parsing goes through the setters, so a JSON precision outside 0..29 or a size below 1
        // fails while the request is parsed.
        PARSER.declareInt(GeoTileGridAggregationBuilder::precision, PRECISION_FIELD);
        PARSER.declareInt(GeoTileGridAggregationBuilder::size, SIZE_FIELD);
    }

    private int precision = DEFAULT_PRECISION;
    private int size = DEFAULT_SIZE;

    public GeoTileGridAggregationBuilder(String name) {
        super(name);
    }

    /**
     * Used by shallowCopy: the superclass takes the new sub-factories and metadata, and the two
     * settings are copied from the source builder.
     */
    protected GeoTileGridAggregationBuilder(
        GeoTileGridAggregationBuilder clone,
        AggregatorFactories.Builder factoriesBuilder,
        Map<String, Object> metadata
    ) {
        super(clone, factoriesBuilder, metadata);
        this.precision = clone.precision;
        this.size = clone.size;
    }

    /**
     * Reads precision then size, the order innerWriteTo writes them; values read here skip the
     * setter checks.
     */
    public GeoTileGridAggregationBuilder(StreamInput in) throws IOException {
        super(in);
        this.precision = in.readVInt();
        this.size = in.readVInt();
    }

    @Override
    protected void innerWriteTo(StreamOutput out) throws IOException {
        out.writeVInt(precision);
        out.writeVInt(size);
    }

    @Override
    protected AggregationBuilder shallowCopy(AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata) {
        return new GeoTileGridAggregationBuilder(this, factoriesBuilder, metadata);
    }

    /** Sets the zoom of the tiles, 0..29. */
    public GeoTileGridAggregationBuilder precision(int precision) {
        // checkPrecisionRange returns the value it accepts, so that value can be stored directly.
        this.precision = GeoTileUtils.checkPrecisionRange(precision);
        return this;
    }

    /** Sets how many of the fullest tiles are returned; at least 1. */
    public GeoTileGridAggregationBuilder size(int size) {
        // For example, size 0 fails with the message [size] must be at least 1, but was [0].
        if (size < 1) {
            throw new IllegalArgumentException("[" + SIZE_FIELD.getPreferredName() + "] must be at least 1, but was [" + size + "]");
        }
        this.size = size;
        return this;
    }

    @Override
    protected ValuesSourceType defaultValueSourceType() {
        return GeoValuesSourceType.GEOPOINT;
    }

    @Override
    protected ValuesSourceAggregatorFactory innerBuild(
        AggregationContext context,
        ValuesSourceConfig config,
        AggregatorFactory parent,
        AggregatorFactories.Builder subFactoriesBuilder
    ) throws IOException {
        // The anonymous factory reads this builder's precision and size when each aggregator is
        // created, not when the factory is built.
        return new ValuesSourceAggregatorFactory(name, config, context, parent, subFactoriesBuilder, metadata) {
            @Override
            protected Aggregator createUnmapped(SearchExecutionContext searchContext, Aggregator parent, Map<String, Object> metadata)
                throws IOException {
                // An unmapped field passes null values, and GeoTileGridAggregator then returns a
                // no-op collector, so the result has no buckets.
                return new GeoTileGridAggregator(name, factories, null, precision, size, searchContext, parent, metadata);
            }

            @Override
            protected Aggregator doCreateInternal(
                SearchExecutionContext searchContext,
                Aggregator parent,
                CardinalityUpperBound cardinality,
                Map<String, Object> metadata
            ) throws IOException {
                // Looks up the supplier registered under REGISTRY_KEY for this config and builds
                // the aggregator. The values source is cast to geo points, the only type
                // registered.
                return context.getAggregationRegistry()
                    .getAggregator(REGISTRY_KEY, config)
                    .build(name, factories, (GeoPointValuesSource) config.getValuesSource(), precision, size, searchContext, parent, metadata);
            }
        };
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Both settings are written even when they hold their defaults.
        builder.field(PRECISION_FIELD.getPreferredName(), precision);
        builder.field(SIZE_FIELD.getPreferredName(), size);
        return builder;
    }

    @Override
    protected AggregationRegistry.RegistryKey<?> getRegistryKey() {
        return REGISTRY_KEY;
    }

    @Override
    public String getType() {
        return NAME;
    }

    @Override
    public boolean equals(Object obj) {
        // precision and size take part in equality beside the superclass's fields, and hashCode
        // hashes the same pair.
        return super.equals(obj)
            && precision == ((GeoTileGridAggregationBuilder) obj).precision
            && size == ((GeoTileGridAggregationBuilder) obj).size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), precision, size);
    }
}
