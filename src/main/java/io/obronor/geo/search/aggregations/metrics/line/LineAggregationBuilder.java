/*
 * Builds the request side of the line aggregations. It holds the sort field and format, size, sort
 * order, include_sort flag and overflow policy, parses them through declareLineFields, serializes
 * them for transport, and renders them back as request XContent. Subclasses supply the vertex
 * encoding, the registry key and the supplier for an unmapped point field. At build time
 * innerBuild resolves the sort field, falling back to the first mapped default datetime field. It
 * configures that field as a numeric values source carrying the optional format, and passes the
 * options as one LineAggregatorSettings to a LineAggregatorFactory.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.ParseField;
import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.values.CoreValuesSourceType;
import io.skylite.core.aggregations.values.ValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.search.sort.SortOrder;
import io.skylite.core.xcontent.AbstractObjectParser;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.opensearch.search.aggregations.support.ValuesSourceAggregationBuilder;

/**
 * AB is the concrete subclass, so the fluent setters return that type through an unchecked cast of
 * this.
 */
public abstract class LineAggregationBuilder<AB extends LineAggregationBuilder<AB>> extends ValuesSourceAggregationBuilder.LeafOnly<ValuesSource, AB> {

    static final ParseField POINT_FIELD = new ParseField("point");
    static final ParseField SORT_FIELD = new ParseField("sort");
    static final ParseField SIZE_FIELD = new ParseField("size");
    static final ParseField SORT_ORDER_FIELD = new ParseField("sort_order");
    static final ParseField INCLUDE_SORT_FIELD = new ParseField("include_sort");
    static final ParseField OVERFLOW_FIELD = new ParseField("overflow");
    static final ParseField FORMAT_FIELD = new ParseField("format");

    /**
     * Used when size is omitted; size(int) keeps every accepted value between 2 and MAX_SIZE
     * inclusive.
     */
    public static final int DEFAULT_SIZE = 1000;
    public static final int MAX_SIZE = 10_000;

    /**
     * Datetime fields probed, in order, when {@code sort} is omitted.
     */
    static final List<String> DEFAULT_SORT_FIELDS = List.of("@timestamp", "timestamp", "time");

    /**
     * Null means no sort was given. resolveSortField then picks a default at build time, and
     * doXContentBody leaves the sort key out.
     */
    private String sortField;
    private String sortFormat;
    private int size = DEFAULT_SIZE;
    private SortOrder sortOrder = SortOrder.ASC;
    private boolean includeSort = false;
    /**
     * Defaults: ascending order, no sort values, and SIMPLIFY on overflow.
     */
    private LineOverflowPolicy overflow = LineOverflowPolicy.SIMPLIFY;

    protected LineAggregationBuilder(final String name) {
        super(name);
    }

    /**
     * Copies every line option from clone. A new option must be added here as well as to the
     * stream constructor, innerWriteTo, doXContentBody, equals and hashCode.
     */
    protected LineAggregationBuilder(
        final LineAggregationBuilder<AB> clone,
        final AggregatorFactories.Builder factoriesBuilder,
        final Map<String, Object> metadata
    ) {
        super(clone, factoriesBuilder, metadata);
        this.sortField = clone.sortField;
        this.sortFormat = clone.sortFormat;
        this.size = clone.size;
        this.sortOrder = clone.sortOrder;
        this.includeSort = clone.includeSort;
        this.overflow = clone.overflow;
    }

    /**
     * Reads in the order innerWriteTo writes; both optional strings may come back null.
     */
    protected LineAggregationBuilder(final StreamInput in) throws IOException {
        super(in);
        sortField = in.readOptionalString();
        sortFormat = in.readOptionalString();
        size = in.readVInt();
        sortOrder = SortOrder.readFromStream(in);
        includeSort = in.readBoolean();
        overflow = LineOverflowPolicy.readFrom(in);
    }

    @Override
    protected void innerWriteTo(final StreamOutput out) throws IOException {
        out.writeOptionalString(sortField);
        out.writeOptionalString(sortFormat);
        out.writeVInt(size);
        sortOrder.writeTo(out);
        out.writeBoolean(includeSort);
        overflow.writeTo(out);
    }

    /**
     * Declares the shared parser fields on the subclass's parser instance.
     */
    protected static <T> void declareLineFields(final AbstractObjectParser<? extends LineAggregationBuilder<?>, T> parser) {
        ValuesSourceAggregationBuilder.declareFields(parser, false, false, false, false);
        // point must be an object whose only key is field; the parsed name becomes the
        // values-source field.
        parser.declareField(
            (builder, value) -> builder.field(value),
            p -> parsePointField((XContentParser) p),
            POINT_FIELD,
            ObjectParser.ValueType.OBJECT
        );
        // sort accepts either a plain string or an object with field and an optional format. Both
        // forms parse to a two-element array, which applySort then applies.
        parser.declareField(LineAggregationBuilder::applySort, p -> parseSort((XContentParser) p), SORT_FIELD, ObjectParser.ValueType.OBJECT_OR_STRING);
        // Goes through size(int), so an out-of-range size fails while the request is parsed.
        parser.declareInt(LineAggregationBuilder::size, SIZE_FIELD);
        parser.declareString((builder, value) -> builder.sortOrder(SortOrder.fromString(value)), SORT_ORDER_FIELD);
        parser.declareBoolean(LineAggregationBuilder::includeSort, INCLUDE_SORT_FIELD);
        parser.declareString((builder, value) -> builder.overflow(LineOverflowPolicy.fromString(value)), OVERFLOW_FIELD);
    }

    /**
     * Consumes tokens up to the closing brace of the point object. Any key other than field
     * throws, and so does an object without field. A repeated field key keeps the last value.
     */
    private static String parsePointField(final XContentParser parser) throws IOException {
        String field = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                final String name = parser.currentName();
                // Moves to the value token so that parser.text() reads the value and not the key.
                parser.nextToken();
                if (ParseField.CommonFields.FIELD.match(name, parser.getDeprecationHandler())) {
                    field = parser.text();
                } else {
                    throw new IllegalArgumentException("unknown key [" + name + "] in [point]; expected [field]");
                }
            }
        }
        if (field == null) {
            throw new IllegalArgumentException("[point] requires a [field]");
        }
        return field;
    }

    private static String[] parseSort(final XContentParser parser) throws IOException {
        // The string form "ts" yields {"ts", null}. The object form with field "ts" and a format
        // yields {"ts", format}. Unknown keys or a missing field throw.
        if (parser.currentToken() == XContentParser.Token.VALUE_STRING) {
            return new String[] { parser.text(), null };
        }
        String field = null;
        String format = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                final String name = parser.currentName();
                parser.nextToken();
                if (ParseField.CommonFields.FIELD.match(name, parser.getDeprecationHandler())) {
                    field = parser.text();
                } else if (FORMAT_FIELD.match(name, parser.getDeprecationHandler())) {
                    format = parser.text();
                } else {
                    throw new IllegalArgumentException("unknown key [" + name + "] in [sort]; expected [field] or [format]");
                }
            }
        }
        if (field == null) {
            throw new IllegalArgumentException("[sort] requires a [field]");
        }
        return new String[] { field, format };
    }

    /**
     * Applies a parsed sort as its field and format parts: the string form leaves the format
     * unset, the object form may carry one.
     */
    private static void applySort(final LineAggregationBuilder<?> builder, final String[] sort) {
        // Both parts are always set, so a later string-form sort clears a format set earlier.
        builder.sort(sort[0]);
        builder.sortFormat(sort[1]);
    }

    /**
     * The numeric field ordering the samples. Optional: when {@code null}, the first mapped field
     * of {@link #DEFAULT_SORT_FIELDS} is used.
     */
    public AB sort(final String sortField) {
        this.sortField = sortField;
        return (AB) this;
    }

    public String sort() {
        return sortField;
    }

    /**
     * Per-request override of the sort field's format, used to render sort values under
     * {@link #includeSort()}.
     */
    public AB sortFormat(final String sortFormat) {
        this.sortFormat = sortFormat;
        return (AB) this;
    }

    public String sortFormat() {
        return sortFormat;
    }

    public AB size(final int size) {
        // A size of 1 or 10001 is rejected, while 2 and 10000 are accepted.
        if (size < 2) {
            throw new IllegalArgumentException("[" + SIZE_FIELD.getPreferredName() + "] must be at least 2, but was [" + size + "]");
        }
        if (size > MAX_SIZE) {
            throw new IllegalArgumentException("[" + SIZE_FIELD.getPreferredName() + "] must not exceed [" + MAX_SIZE + "], but was [" + size + "]");
        }
        this.size = size;
        return (AB) this;
    }

    public int size() {
        return size;
    }

    public AB sortOrder(final SortOrder sortOrder) {
        // Null is rejected here, so serialization and rendering can call sortOrder methods without
        // checks; overflow follows the same rule.
        this.sortOrder = Objects.requireNonNull(sortOrder, "[" + SORT_ORDER_FIELD.getPreferredName() + "] must not be null");
        return (AB) this;
    }

    public SortOrder sortOrder() {
        return sortOrder;
    }

    public AB includeSort(final boolean includeSort) {
        this.includeSort = includeSort;
        return (AB) this;
    }

    public boolean includeSort() {
        return includeSort;
    }

    public AB overflow(final LineOverflowPolicy overflow) {
        this.overflow = Objects.requireNonNull(overflow, "[" + OVERFLOW_FIELD.getPreferredName() + "] must not be null");
        return (AB) this;
    }

    public LineOverflowPolicy overflow() {
        return overflow;
    }

    /** Vertex encoding for this aggregation's geometry. */
    protected abstract VertexEncoding encoding();

    /** Registry key used to look up the aggregator supplier. */
    protected abstract AggregationRegistry.RegistryKey<LineAggregatorSupplier> lineRegistryKey();

    /** Supplier used when the point field is unmapped. */
    protected abstract LineAggregatorSupplier unmappedSupplier();

    /**
     * The sort field is resolved first, so a request with no usable sort field fails before any
     * factory exists. The field is configured as a numeric values source with sortFormat as its
     * format, which later renders sort values. size, order, include_sort, overflow and the
     * subclass encoding travel together in one LineAggregatorSettings.
     */
    @Override
    protected LineAggregatorFactory innerBuild(
        final AggregationContext context,
        final ValuesSourceConfig config,
        final AggregatorFactory parent,
        final AggregatorFactories.Builder subFactoriesBuilder
    ) throws IOException {
        final ValuesSourceConfig sortConfig = ValuesSourceConfig.resolveUnregistered(
            context,
            null,
            resolveSortField(context),
            null,
            null,
            null,
            sortFormat,
            CoreValuesSourceType.NUMERIC
        );
        return new LineAggregatorFactory(
            name,
            config,
            sortConfig,
            new LineAggregatorSettings(size, sortOrder, includeSort, overflow, encoding()),
            lineRegistryKey(),
            unmappedSupplier(),
            context,
            parent,
            subFactoriesBuilder,
            metadata
        );
    }

    /**
     * Resolves the field that orders the samples. When {@code sort} was omitted, the first mapped
     * field of {@link #DEFAULT_SORT_FIELDS} is used; if none is mapped the request is rejected.
     */
    private String resolveSortField(final AggregationContext context) {
        // An explicit sort is returned without any mapping check. Otherwise @timestamp, timestamp
        // and time are tried in that order: an index mapping only time and timestamp picks
        // timestamp.
        if (sortField != null) {
            return sortField;
        }
        for (final String candidate : DEFAULT_SORT_FIELDS) {
            if (context.isFieldMapped(candidate)) {
                return candidate;
            }
        }
        // Reached only when no default candidate is mapped; the message lists every probed name.
        throw new IllegalArgumentException(
            "[" + getType() + "] aggregation [" + name + "] requires a [" + SORT_FIELD.getPreferredName() + "] field; none of "
                + DEFAULT_SORT_FIELDS + " is mapped in this index"
        );
    }

    /**
     * Writes sort in the short string form when no format is set and as an object otherwise, so
     * parsing the output rebuilds the same sort options. sort is omitted when it was never set.
     * size, sort_order, include_sort and overflow are always written, defaults included.
     */
    @Override
    public XContentBuilder doXContentBody(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        if (sortField != null) {
            if (sortFormat == null) {
                builder.field(SORT_FIELD.getPreferredName(), sortField);
            } else {
                builder.startObject(SORT_FIELD.getPreferredName());
                builder.field(ParseField.CommonFields.FIELD.getPreferredName(), sortField);
                builder.field(FORMAT_FIELD.getPreferredName(), sortFormat);
                builder.endObject();
            }
        }
        builder.field(SIZE_FIELD.getPreferredName(), size);
        builder.field(SORT_ORDER_FIELD.getPreferredName(), sortOrder.toString());
        builder.field(INCLUDE_SORT_FIELD.getPreferredName(), includeSort);
        builder.field(OVERFLOW_FIELD.getPreferredName(), overflow.toString());
        return builder;
    }

    /**
     * Compares every line option after the parent's state; hashCode covers the same fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (super.equals(obj) == false) {
            return false;
        }
        final LineAggregationBuilder<?> that = (LineAggregationBuilder<?>) obj; // NOSONAR
        return size == that.size
            && includeSort == that.includeSort
            && sortOrder == that.sortOrder
            && overflow == that.overflow
            && Objects.equals(sortField, that.sortField)
            && Objects.equals(sortFormat, that.sortFormat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), sortField, sortFormat, size, sortOrder, includeSort, overflow);
    }
}
