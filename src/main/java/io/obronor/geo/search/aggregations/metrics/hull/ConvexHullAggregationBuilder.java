/*
 * Parses, serializes and validates the convex_hull request, then hands its single option, size, to
 * the factory as the per-bucket vertex cap. A static registration maps each of the four supported
 * values source types to the matching aggregator constructor under one registry key, which the
 * factory later looks up. The size value passes through the parser, the copy constructor, the
 * stream constructor and innerWriteTo pair, the XContent body and equals/hashCode. A new option
 * must therefore be added in each of these places.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import io.skylite.core.ParseField;
import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.values.CartesianValuesSourceType;
import io.skylite.core.aggregations.values.GeoValuesSourceType;
import io.skylite.core.aggregations.values.ValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.aggregations.values.ValuesSourceType;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.opensearch.search.aggregations.support.ValuesSourceAggregationBuilder;

/**
 * Builder for the {@code convex_hull} metric aggregation: the convex hull of the geo or
 * cartesian points and shapes of the bucketed documents.
 *
 * <p>{@code geo_shape} and {@code cartesian_shape} fields contribute each document's bounding
 * rectangle, so their hulls are approximate (see {@link ConvexHull#isExact()}).
 */
public class ConvexHullAggregationBuilder extends ValuesSourceAggregationBuilder.LeafOnly<ValuesSource, ConvexHullAggregationBuilder> {

    /**
     * Serves as the parser name, the registry key name and the getType() value.
     */
    public static final String NAME = "convex_hull";

    /**
     * The only aggregation-specific request field; its preferred name is also used in the
     * size(int) error messages and when rendering the body.
     */
    static final ParseField SIZE_FIELD = new ParseField("size");

    /** Default cap on the number of hull vertices collected per bucket. */
    public static final int DEFAULT_SIZE = 1024;
    /** Upper bound on {@link #size(int)}. */
    public static final int MAX_SIZE = 10_000;

    /**
     * Key under which registerAggregators stores the per-type suppliers and under which
     * ConvexHullAggregatorFactory looks them up.
     */
    public static final AggregationRegistry.RegistryKey<ConvexHullAggregatorSupplier> REGISTRY_KEY = new AggregationRegistry.RegistryKey<>(
        NAME,
        ConvexHullAggregatorSupplier.class
    );

    /**
     * Each constructor has the ConvexHullAggregatorSupplier signature, so a method reference
     * serves as the supplier; the two shape types yield approximate hulls built from bounding
     * rectangles.
     */
    public static void registerAggregators(AggregationRegistry.Builder builder) {
        builder.register(REGISTRY_KEY, GeoValuesSourceType.GEOPOINT, GeoPointConvexHullAggregator::new, true);
        builder.register(REGISTRY_KEY, GeoValuesSourceType.GEO_SHAPE, GeoShapeConvexHullAggregator::new, true);
        builder.register(REGISTRY_KEY, CartesianValuesSourceType.POINT, CartesianPointConvexHullAggregator::new, true);
        builder.register(REGISTRY_KEY, CartesianValuesSourceType.SHAPE, CartesianShapeConvexHullAggregator::new, true);
    }

    public static final ObjectParser<ConvexHullAggregationBuilder, String> PARSER = ObjectParser.fromBuilder(
        NAME,
        ConvexHullAggregationBuilder::new
    );
    static {
        ValuesSourceAggregationBuilder.declareFields(PARSER, false, false, false);
        // Routes the parsed size through size(int), so request values get the same 3 to MAX_SIZE
        // check as programmatic calls; for example, "size": 2 fails while parsing.
        PARSER.declareInt(ConvexHullAggregationBuilder::size, SIZE_FIELD);
    }

    /**
     * Kept when the request omits size.
     */
    private int size = DEFAULT_SIZE;

    public ConvexHullAggregationBuilder(String name) {
        super(name);
    }

    protected ConvexHullAggregationBuilder(
        ConvexHullAggregationBuilder clone,
        AggregatorFactories.Builder factoriesBuilder,
        Map<String, Object> metadata
    ) {
        super(clone, factoriesBuilder, metadata);
        // The super constructor only copies the parent's state, so without this line shallowCopy
        // would reset size to DEFAULT_SIZE.
        this.size = clone.size;
    }

    public ConvexHullAggregationBuilder(StreamInput in) throws IOException {
        super(in);
        // Must mirror innerWriteTo, which writes size as a variable-length int after the parent's
        // state.
        this.size = in.readVInt();
    }

    @Override
    protected void innerWriteTo(StreamOutput out) throws IOException {
        out.writeVInt(size);
    }

    @Override
    protected AggregationBuilder shallowCopy(AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata) {
        return new ConvexHullAggregationBuilder(this, factoriesBuilder, metadata);
    }

    /**
     * Sets the maximum number of vertices retained per bucket; it must be at least 3 and at most
     * {@link #MAX_SIZE}.
     */
    public ConvexHullAggregationBuilder size(int size) {
        // Fewer than three vertices cannot enclose an area; size(2) throws and leaves the previous
        // size in place.
        if (size < 3) {
            throw new IllegalArgumentException(
                "[" + SIZE_FIELD.getPreferredName() + "] must be at least 3 to bound a region, but was [" + size + "]"
            );
        }
        // The cap is inclusive: 10_000 is accepted and 10_001 throws.
        if (size > MAX_SIZE) {
            throw new IllegalArgumentException(
                "[" + SIZE_FIELD.getPreferredName() + "] must not exceed [" + MAX_SIZE + "], but was [" + size + "]"
            );
        }
        this.size = size;
        return this;
    }

    public int size() {
        return size;
    }

    /** Geo-point is the default target type. */
    @Override
    protected ValuesSourceType defaultValueSourceType() {
        return GeoValuesSourceType.GEOPOINT;
    }

    @Override
    protected ConvexHullAggregatorFactory innerBuild(
        AggregationContext context,
        ValuesSourceConfig config,
        AggregatorFactory parent,
        AggregatorFactories.Builder subFactoriesBuilder
    ) throws IOException {
        // The size becomes the factory's maxVertices, which is forwarded to every aggregator the
        // factory creates.
        return new ConvexHullAggregatorFactory(name, config, size, context, parent, subFactoriesBuilder, metadata);
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Written under the same preferred name that PARSER reads, so the rendered body can be
        // parsed again.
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
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // The parent state must match first; only size is compared here.
        if (super.equals(obj) == false) {
            return false;
        }
        ConvexHullAggregationBuilder other = (ConvexHullAggregationBuilder) obj;
        return size == other.size;
    }

    @Override
    public int hashCode() {
        // Includes size, keeping hashCode consistent with equals, which compares it.
        return Objects.hash(super.hashCode(), size);
    }
}
