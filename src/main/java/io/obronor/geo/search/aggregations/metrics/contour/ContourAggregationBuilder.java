/*
 * Turns a contour request into an aggregator factory. PARSER sends each request key to its setter,
 * so size and precision are checked at parse time, while conflicts between percent, levels,
 * value_field and cell_size wait for innerBuild. The StreamInput constructor and innerWriteTo
 * carry the same fields across nodes, and doXContentBody writes them back out. innerBuild uses
 * isProjected to choose a cartesian grid or a tile grid, resolves the thresholds with
 * resolveLevels, resolves value_field as a numeric source, and packs everything into
 * ContourAggregatorSettings. registerAggregators ties each point or shape source type to its
 * aggregator under REGISTRY_KEY.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.ParseField;
import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.values.CartesianValuesSourceType;
import io.skylite.core.aggregations.values.CoreValuesSourceType;
import io.skylite.core.aggregations.values.GeoValuesSourceType;
import io.skylite.core.aggregations.values.ValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.aggregations.values.ValuesSourceType;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.geo.GeoTileUtils;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.opensearch.search.aggregations.support.ValuesSourceAggregationBuilder;

/**
 * Builds the {@code "contour"} aggregation.
 *
 * @see ContourAggregatorFactory
 * @see InternalContour
 */
public class ContourAggregationBuilder
        extends ValuesSourceAggregationBuilder.LeafOnly<ValuesSource, ContourAggregationBuilder> {
    public static final String NAME = "contour";
    /**
     * Ties the aggregation name to its supplier type; registerAggregators adds four source types
     * under this key and getRegistryKey returns it.
     */
    public static final AggregationRegistry.RegistryKey<ContourAggregatorSupplier> REGISTRY_KEY =
            new AggregationRegistry.RegistryKey<>(NAME, ContourAggregatorSupplier.class);

    static final ParseField PRECISION_FIELD = new ParseField("precision");
    static final ParseField CELL_SIZE_FIELD = new ParseField("cell_size");
    static final ParseField PERCENT_FIELD = new ParseField("percent");
    static final ParseField LEVELS_FIELD = new ParseField("levels");
    static final ParseField VALUE_FIELD_FIELD = new ParseField("value_field");
    static final ParseField BANDWIDTH_FIELD = new ParseField("bandwidth");
    static final ParseField SIZE_FIELD = new ParseField("size");
    static final ParseField FORMAT_FIELD = new ParseField("format");

    public static final double[] DEFAULT_PERCENTS = {50.0, 95.0};

    /**
     * Default tile precision on geographic fields; projected fields need a {@code cell_size} instead.
     */
    public static final int DEFAULT_PRECISION = 12;

    /**
     * Default for size; size(int) rejects anything above MAX_MAX_CELLS.
     */
    public static final int DEFAULT_MAX_CELLS = 65536;
    public static final int MAX_MAX_CELLS = 1048576;

    public static final ObjectParser<ContourAggregationBuilder, String> PARSER =
            ObjectParser.fromBuilder(NAME, ContourAggregationBuilder::new);

    static {
        // The keys declared next route through the setters below, so a parsed request gets the
        // same checks as a builder set up in code.
        ValuesSourceAggregationBuilder.declareFields(PARSER, false, false, false, false);
        PARSER.declareInt(ContourAggregationBuilder::precision, PRECISION_FIELD);
        PARSER.declareDouble(ContourAggregationBuilder::cellSize, CELL_SIZE_FIELD);
        PARSER.declareDoubleArray(ContourAggregationBuilder::percent, PERCENT_FIELD);
        PARSER.declareDoubleArray(ContourAggregationBuilder::levels, LEVELS_FIELD);
        PARSER.declareString(ContourAggregationBuilder::valueField, VALUE_FIELD_FIELD);
        PARSER.declareDouble(ContourAggregationBuilder::bandwidth, BANDWIDTH_FIELD);
        PARSER.declareInt(ContourAggregationBuilder::size, SIZE_FIELD);
        PARSER.declareString(ContourAggregationBuilder::geometryFormat, FORMAT_FIELD);
    }

    /**
     * Tile precision of the grid on geographic fields, checked by {@link GeoTileUtils#checkPrecisionRange(int)}.
     */
    private int precision = DEFAULT_PRECISION;

    /**
     * Cell width in the field's own units; NaN when unset. Required on projected fields and rejected on geographic ones.
     */
    private double cellSize = Double.NaN;

    /**
     * The percentages of documents to enclose, or null when unset. Without {@link #levels}, defaults to
     * {@link #DEFAULT_PERCENTS}.
     */
    private double[] percent;

    /**
     * Absolute thresholds to trace; required with {@code value_field}.
     */
    private double[] levels;

    /**
     * Name of a numeric field whose values are summed per cell; null means cells only count
     * documents. It is resolved as a numeric source in innerBuild, and resolveLevels rejects it
     * unless levels is also set.
     */
    private String valueField;
    /**
     * NaN means unset; it reaches ContourAggregatorSettings unchanged and is written to XContent
     * only when set.
     */
    private double bandwidth = Double.NaN;

    /**
     * The size limit, between 1 and 1048576.
     */
    private int size = DEFAULT_MAX_CELLS;

    /**
     * GeoJSON is the default, and doXContentBody leaves the format out while it holds that value.
     */
    private ContourFormat format = ContourFormat.GEOJSON;

    public ContourAggregationBuilder(String name) {
        super(name);
    }

    protected ContourAggregationBuilder(
            ContourAggregationBuilder clone,
            AggregatorFactories.Builder factoriesBuilder,
            Map<String, Object> metadata) {
        // The copy gets its own percent and levels arrays, so changing the elements of one
        // builder's array does not show in the other.
        super(clone, factoriesBuilder, metadata);
        this.precision = clone.precision;
        this.cellSize = clone.cellSize;
        this.percent = clone.percent == null ? null : clone.percent.clone();
        this.levels = clone.levels == null ? null : clone.levels.clone();
        this.valueField = clone.valueField;
        this.bandwidth = clone.bandwidth;
        this.size = clone.size;
        this.format = clone.format;
    }

    /**
     * Must read fields in exactly the order innerWriteTo writes them: precision, cellSize, a
     * presence flag and percent, a presence flag and levels, valueField, bandwidth, size, format.
     */
    public ContourAggregationBuilder(StreamInput in) throws IOException {
        super(in);
        precision = in.readVInt();
        cellSize = in.readDouble();
        // The boolean flag keeps an unset array (null) distinct from an empty one, which matters
        // because resolveLevels treats null percent as "use the defaults".
        percent = in.readBoolean() ? in.readDoubleArray() : null;
        levels = in.readBoolean() ? in.readDoubleArray() : null;
        valueField = in.readOptionalString();
        bandwidth = in.readDouble();
        size = in.readVInt();
        format = ContourFormat.readFrom(in);
    }

    @Override
    protected void innerWriteTo(StreamOutput out) throws IOException {
        out.writeVInt(precision);
        out.writeDouble(cellSize);
        // Any field added here has to be added at the same position in the StreamInput
        // constructor, or every later field is read from the wrong bytes.
        out.writeBoolean(percent != null);
        if (percent != null) {
            out.writeDoubleArray(percent);
        }
        out.writeBoolean(levels != null);
        if (levels != null) {
            out.writeDoubleArray(levels);
        }
        out.writeOptionalString(valueField);
        out.writeDouble(bandwidth);
        out.writeVInt(size);
        format.writeTo(out);
    }

    public ContourAggregationBuilder precision(int precision) {
        // The check runs before the assignment, so a rejected precision leaves the earlier value
        // in place.
        GeoTileUtils.checkPrecisionRange(precision);
        this.precision = precision;
        return this;
    }

    /**
     * The width of a cell, in the field's own units.
     */
    public ContourAggregationBuilder cellSize(double cellSize) {
        // No check here; only NaN counts as unset. cartesianGrid requires a value and
        // geographicGrid rejects one, and that depends on the field type, which is known only in
        // innerBuild.
        this.cellSize = cellSize;
        return this;
    }

    public ContourAggregationBuilder percent(List<Double> percent) {
        // The list is copied into a primitive array; a null element fails while unboxing.
        this.percent = percent.stream().mapToDouble(Double::doubleValue).toArray();
        return this;
    }

    public ContourAggregationBuilder levels(List<Double> levels) {
        // Stored as given; that levels and percent exclude each other is checked later, in
        // resolveLevels.
        this.levels = levels.stream().mapToDouble(Double::doubleValue).toArray();
        return this;
    }

    public ContourAggregationBuilder valueField(String valueField) {
        this.valueField = valueField;
        return this;
    }

    /**
     * The bandwidth of the smoothing kernel, in the field's units; NaN when unset.
     */
    public ContourAggregationBuilder bandwidth(double bandwidth) {
        this.bandwidth = bandwidth;
        return this;
    }

    /** The size limit; {@code 1..1048576}, {@code 65536} by default. */
    public ContourAggregationBuilder size(int size) {
        // Both ends are inclusive: 1 and 1048576 pass, while 0 and 1048577 throw.
        if (size < 1 || size > MAX_MAX_CELLS) {
            throw new IllegalArgumentException("[size] must be between 1 and " + MAX_MAX_CELLS + ", but was [" + size + "]");
        }
        this.size = size;
        return this;
    }

    public ContourAggregationBuilder geometryFormat(String format) {
        this.format = ContourFormat.parse(format);
        return this;
    }

    public ContourFormat geometryFormat() {
        return format;
    }

    public static void registerAggregators(AggregationRegistry.Builder builder) {
        // Geographic and cartesian points each get their own aggregator, since their values are
        // read differently, while both shape source types share ShapeContourAggregator.
        builder.register(
                REGISTRY_KEY,
                GeoValuesSourceType.GEOPOINT,
                GeoContourAggregator::new,
                true);
        builder.register(
                REGISTRY_KEY,
                CartesianValuesSourceType.POINT,
                CartesianContourAggregator::new,
                true);
        builder.register(
                REGISTRY_KEY,
                GeoValuesSourceType.GEO_SHAPE,
                ShapeContourAggregator::new,
                true);
        builder.register(
                REGISTRY_KEY,
                CartesianValuesSourceType.SHAPE,
                ShapeContourAggregator::new,
                true);
    }

    @Override
    protected AggregationBuilder shallowCopy(
            AggregatorFactories.Builder factoriesBuilder,
            Map<String, Object> metadata) {
        return new ContourAggregationBuilder(this, factoriesBuilder, metadata);
    }

    @Override
    protected ValuesSourceType defaultValueSourceType() {
        // With a geopoint default, a config whose source type is not cartesian goes through
        // geographicGrid in innerBuild, unless its mapped type is shape, so it takes precision
        // rather than cell_size.
        return GeoValuesSourceType.GEOPOINT;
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
    protected ContourAggregatorFactory innerBuild(
            AggregationContext context,
            ValuesSourceConfig config,
            AggregatorFactory parent,
            AggregatorFactories.Builder subFactoriesBuilder) throws IOException {

        // The type name is only used in error messages, with "unmapped" standing in when the field
        // has no mapping.
        String fieldTypeName = (config.fieldType() == null) ? "unmapped" : config.fieldType().typeName();
        boolean projected = isProjected(config);
        ContourGrid grid = projected ? cartesianGrid(fieldTypeName) : geographicGrid(fieldTypeName);
        // Null here means thresholds come from levels; resolveLevels returns null only when levels
        // is set, so exactly one of the percents and levels passed to the settings below is
        // non-null.
        double[] resolvedPercents = resolveLevels();
        // The value field is only resolved here; whether it is numeric is checked when
        // ContourAggregator is built, which throws for any other type.
        ValuesSourceConfig valueConfig = (valueField == null)
                ? null
                : ValuesSourceConfig.resolveUnregistered(
                        context, null, valueField, null, null, null, null, CoreValuesSourceType.NUMERIC);

        return new ContourAggregatorFactory(
                name,
                config,
                valueConfig,
                new ContourAggregatorSettings(
                        grid,
                        resolvedPercents,
                        (resolvedPercents == null) ? levels : null, // levels: (value thresholds), percents: (quantile thresholds)
                        bandwidth,
                        size,
                        format),
                REGISTRY_KEY,
                context, parent, subFactoriesBuilder, metadata);
    }

    /**
     * True for cartesian points and shapes, including a field whose mapped type is {@code shape}.
     */
    private static boolean isProjected(ValuesSourceConfig config) {
        // The source type is checked first; the mapped-type test covers configs whose source type
        // is not cartesian but whose field is mapped as shape.
        if (config.valueSourceType() == CartesianValuesSourceType.POINT || config.valueSourceType() == CartesianValuesSourceType.SHAPE) {
            return true;
        }

        MappedFieldType fieldType = config.fieldType();
        return (fieldType != null) && "shape".equals(fieldType.typeName());
    }

    private ContourGrid cartesianGrid(String fieldTypeName) {
        // Only NaN counts as unset, so a request that gives any cell_size, even one equal to a
        // tile width, takes this path.
        if (Double.isNaN(cellSize)) {
            throw new IllegalArgumentException(
                    "[" + name + "] needs a [" + CELL_SIZE_FIELD.getPreferredName() + "] when contouring a ["
                            + fieldTypeName + "] field: a projected plane has no canonical extent to subdivide, so "
                            + "there is no honest default \u2014 a hundred could be metres, feet or pixels");
        }

        return ContourGrid.cartesian(cellSize);
    }

    private ContourGrid geographicGrid(String fieldTypeName) {
        // Any cell_size at all is rejected here, even though precision has a default, so a
        // geographic request gives only precision or nothing.
        if (Double.isNaN(cellSize) == false) {
            throw new IllegalArgumentException(
                    "[" + name + "] takes [" + PRECISION_FIELD.getPreferredName() + "] rather than ["
                            + CELL_SIZE_FIELD.getPreferredName() + "] on a [" + fieldTypeName + "] field,"
                            + " because its cells are tiles");
        }

        return ContourGrid.geo(precision);
    }

    /**
     * Returns the percents to trace, or null when thresholding by {@link #levels}.
     *
     * <p>Fails when both {@link #percent} and {@link #levels} are given, when {@code value_field} is given without
     * {@link #levels}, and when a percent is outside {@code (0, 100]}.
     */
    private double[] resolveLevels() {
        // Both are checked against null rather than emptiness, so an empty percent list with
        // levels also fails.
        if (percent != null && levels != null) {
            throw new IllegalArgumentException(
                    "[" + name + "] takes either [" + PERCENT_FIELD.getPreferredName() + "] or ["
                            + LEVELS_FIELD.getPreferredName() + "], not both: one thresholds by the share of documents "
                            + "enclosed and the other by an absolute value, and they are answers to different questions");
        }
        // With a value field, the thresholds have to be levels, so the percent default never
        // applies to value contours.
        if (valueField != null) {
            if (levels == null) {
                throw new IllegalArgumentException(
                        "[" + name + "] needs [" + LEVELS_FIELD.getPreferredName() + "] when contouring ["
                                + VALUE_FIELD_FIELD.getPreferredName() + "]: a proportion of documents is not a meaningful way "
                                + "to threshold a measured value \u2014 say which values to trace, as in [levels]: [0, 5, 10]");
            }

            return null;
        }
        if (levels != null) {
            return null;
        }

        // The defaults apply only when neither percent nor levels was given; for example a request
        // with neither resolves to 50 and 95.
        double[] resolved = (percent == null) ? DEFAULT_PERCENTS : percent;
        for (double proportion : resolved) {
            // The range is open at zero and closed at 100: 0 and 101 throw, while 0.5 and 100
            // pass.
            if (proportion <= 0 || proportion > 100) {
                throw new IllegalArgumentException(
                        "[" + PERCENT_FIELD.getPreferredName() + "] must be between 0 and 100, but was [" + proportion + "]");
            }
        }

        return resolved;
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // A geographic request never sets cellSize, because geographicGrid rejects it, so on such
        // fields precision is what gets written.
        if (Double.isNaN(cellSize) == false) { // cellSize is written instead of precision
            builder.field(CELL_SIZE_FIELD.getPreferredName(), cellSize);
        } else {
            builder.field(PRECISION_FIELD.getPreferredName(), precision);
        }

        // Only percents the request gave are written; the defaults stay implicit, so the output
        // parses back to a builder with a null percent, as before.
        if (percent != null) {
            builder.array(PERCENT_FIELD.getPreferredName(), percent);
        }
        if (levels != null) {
            builder.array(LEVELS_FIELD.getPreferredName(), levels);
        }
        if (valueField != null) {
            builder.field(VALUE_FIELD_FIELD.getPreferredName(), valueField);
        }
        if (Double.isNaN(bandwidth) == false) {
            builder.field(BANDWIDTH_FIELD.getPreferredName(), bandwidth);
        }
        builder.field(SIZE_FIELD.getPreferredName(), size);
        if (format != ContourFormat.GEOJSON) { // omit on default
            builder.field(FORMAT_FIELD.getPreferredName(), format.toString());
        }

        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (super.equals(other) == false) {
            return false;
        }
        ContourAggregationBuilder builder = (ContourAggregationBuilder) other;

        // Double.compare counts NaN as equal to NaN, so two builders with unset cellSize or
        // bandwidth are equal, where == would make them unequal.
        return precision == builder.precision
                && Double.compare(cellSize, builder.cellSize) == 0
                && Arrays.equals(percent, builder.percent)
                && Arrays.equals(levels, builder.levels)
                && Objects.equals(valueField, builder.valueField)
                && Double.compare(bandwidth, builder.bandwidth) == 0
                && size == builder.size
                && format == builder.format;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode matches the Arrays.equals above and gives 0 for a null array, so
        // builders that are equal hash alike.
        return Objects.hash(
                super.hashCode(),
                precision,
                cellSize,
                Arrays.hashCode(percent),
                Arrays.hashCode(levels),
                valueField,
                bandwidth,
                size,
                format);
    }
}
