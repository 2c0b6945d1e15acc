/*
 * Holds one partial or merged line result: packed vertices with their sort keys in sort-cursor
 * order, the exact bucket point count, and the size, overflow policy, sort order and
 * sort-rendering settings needed to merge and render it. The stream constructor and doWriteTo move
 * it between nodes and must handle the fields in the same order. reduce sums the point counts of
 * all partials, hands their non-empty vertex and key runs to LineMerger with this instance's
 * settings and the subclass encoding, and builds the result through create. The rendering methods
 * use position to map chronological indexes to stored slots, so descending lines still come out
 * oldest first.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.search.sort.SortOrder;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.util.NumericUtils;

/**
 * Shared partial-result semantics for the two line aggregations. A partial line carries an already
 * capped vertex run plus the exact total point count, so the shard-to-coordinator payload stays
 * bounded by the vertex budget. Partials are merged on reduce under the same size and overflow policy.
 * <p>
 * Vertices and sort keys are held in sort-cursor order — ascending for forward lines, descending
 * for reversed ones — so reduce works purely on cursor positions; output maps positions back to the
 * natural chronological order.
 */
public abstract class InternalLine extends InternalAggregation implements Line {

    /**
     * Key names for the GeoJSON Feature that doXContentBody writes; complete, count and size are
     * also the only one-element paths that getProperty accepts.
     */
    static final String TYPE_FIELD = "type";
    static final String FEATURE_TYPE = "Feature";
    static final String GEOMETRY_FIELD = "geometry";
    static final String COORDINATES_FIELD = "coordinates";
    static final String PROPERTIES_FIELD = "properties";
    static final String COMPLETE_FIELD = "complete";
    static final String COUNT_FIELD = "count";
    static final String SIZE_FIELD = "size";
    static final String SORT_VALUES_FIELD = "sort_values";
    static final String LINE_STRING = "LineString";
    static final String POINT = "Point";

    /** Packed vertices in sort-cursor order. */
    private final long[] vertices;
    /** One sort key per vertex, in the same cursor order. */
    private final long[] sortKeys;
    /** Exact number of points belonging to the aggregation bucket before any capping or pruning. */
    private final long totalCount;
    /**
     * The vertex budget, which is also the threshold for isComplete: a bucket with 1000 points and
     * size 1000 reports complete.
     */
    private final int size;
    private final LineOverflowPolicy policy;
    private final SortOrder sortOrder;
    private final boolean includeSortValues;
    private final DocValueFormat sortFormat;
    /**
     * When true, sort keys are sortable-long encodings of doubles and are decoded with
     * NumericUtils before formatting; when false they are formatted as plain longs.
     */
    private final boolean floatingPointSort;

    /**
     * The arrays are stored as given. vertices and sortKeys must have equal length and be in
     * cursor order, because position uses vertices.length to index both.
     */
    protected InternalLine(
        final String name,
        final long[] vertices,
        final long[] sortKeys,
        final long totalCount,
        final int size,
        final LineOverflowPolicy policy,
        final SortOrder sortOrder,
        final boolean includeSortValues,
        final DocValueFormat sortFormat,
        final boolean floatingPointSort,
        final Map<String, Object> metadata
    ) {
        super(name, metadata);
        this.vertices = vertices;
        this.sortKeys = sortKeys;
        this.totalCount = totalCount;
        this.size = size;
        this.policy = policy;
        this.sortOrder = sortOrder;
        this.includeSortValues = includeSortValues;
        this.sortFormat = sortFormat;
        this.floatingPointSort = floatingPointSort;
    }

    /**
     * Reads the fields in exactly the order doWriteTo writes them; changing one side without the
     * other misreads every field after the change.
     */
    protected InternalLine(final StreamInput in) throws IOException {
        super(in);
        vertices = in.readLongArray();
        sortKeys = in.readLongArray();
        totalCount = in.readVLong();
        size = in.readVInt();
        policy = LineOverflowPolicy.readFrom(in);
        sortOrder = SortOrder.readFromStream(in);
        includeSortValues = in.readBoolean();
        sortFormat = in.readNamedWriteable(DocValueFormat.class);
        floatingPointSort = in.readBoolean();
    }

    @Override
    protected void doWriteTo(final StreamOutput out) throws IOException {
        out.writeLongArray(vertices);
        out.writeLongArray(sortKeys);
        out.writeVLong(totalCount);
        out.writeVInt(size);
        policy.writeTo(out);
        sortOrder.writeTo(out);
        out.writeBoolean(includeSortValues);
        out.writeNamedWriteable(sortFormat);
        out.writeBoolean(floatingPointSort);
    }

    /** The vertex encoding of the concrete type, also used when merging partials. */
    protected abstract VertexEncoding encoding();

    /** Builds the reduced aggregation with the same type and parameters. */
    protected abstract InternalLine create(long[] vertices, long[] sortKeys, long totalCount);

    /**
     * Merges partials from several sources into one. totalCount is summed over every partial,
     * including empty ones, so it stays exact even after vertices were dropped. Only non-empty
     * runs are passed on, which keeps vertexRuns and sortKeyRuns aligned index by index. Example:
     * counts 700 and 600 with size 1000 give totalCount 1300 and isComplete false, whatever the
     * merged line keeps.
     */
    @Override
    public InternalAggregation reduce(final List<InternalAggregation> aggregations, final ReduceContext reduceContext) {
        final List<long[]> vertexRuns = new ArrayList<>(aggregations.size());
        final List<long[]> sortKeyRuns = new ArrayList<>(aggregations.size());
        long totalCount = 0;

        for (final InternalAggregation aggregation : aggregations) {
            // Each partial is cast to InternalLine, while size, policy, order and encoding are
            // taken from this instance, so all partials must share them.
            final InternalLine partial = (InternalLine) aggregation;
            totalCount += partial.totalCount;
            if (partial.vertices.length > 0) {
                vertexRuns.add(partial.vertices);
                sortKeyRuns.add(partial.sortKeys);
            }
        }

        // The boolean tells the merger whether the runs are in ascending cursor order.
        final LineVertexWindow.LineVertices merged = LineMerger.merge(
            vertexRuns,
            sortKeyRuns,
            size,
            policy,
            sortOrder == SortOrder.ASC,
            encoding()
        );
        // A null merge result becomes an empty line that still carries the summed count.
        if (merged == null) {
            return create(new long[0], new long[0], totalCount);
        }
        return create(merged.vertices(), merged.sortKeys(), totalCount);
    }

    /**
     * A lone partial needs no re-merge, because it is already capped under the same size and
     * policy.
     */
    @Override
    protected boolean mustReduceOnSingleInternalAgg() {
        return false;
    }

    /**
     * Builds one [x, y] pair per vertex by walking chronological indexes and reading each stored
     * slot through position; in a descending line of three vertices, index 0 reads slot 2.
     */
    @Override
    public double[][] coordinates() {
        final VertexEncoding encoding = encoding();
        final double[][] coordinates = new double[vertices.length][];
        for (int i = 0; i < vertices.length; i++) {
            final long vertex = vertices[position(i)];
            coordinates[i] = new double[] { encoding.decodeX(vertex), encoding.decodeY(vertex) };
        }
        return coordinates;
    }

    /**
     * Complete means no point was dropped: totalCount 5 with size 10 is complete, and 11 with size
     * 10 is not.
     */
    @Override
    public boolean isComplete() {
        return totalCount <= size;
    }

    @Override
    public long totalCount() {
        return totalCount;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public List<Object> sortValues() {
        // Returns null rather than an empty list when sort values were not requested.
        if (includeSortValues == false) {
            return null;
        }
        final List<Object> values = new ArrayList<>(sortKeys.length);
        for (int i = 0; i < sortKeys.length; i++) {
            final long key = sortKeys[position(i)];
            values.add(floatingPointSort ? sortFormat.format(NumericUtils.sortableLongToDouble(key)) : sortFormat.format(key));
        }
        return values;
    }

    /** Vertices in packed long encoding, in natural chronological order. */
    public long[] encodedVertices() {
        if (sortOrder == SortOrder.ASC) {
            return vertices;
        }
        final long[] reversed = new long[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            reversed[i] = vertices[vertices.length - 1 - i];
        }
        return reversed;
    }

    /** Maps a natural chronological index to the sort-cursor position it is stored at. */
    private int position(final int chronologicalIndex) {
        return sortOrder == SortOrder.ASC ? chronologicalIndex : vertices.length - 1 - chronologicalIndex;
    }

    @Override
    public Object getProperty(final List<String> path) {
        // An empty path resolves to the aggregation itself. A one-element path may name complete,
        // count or size. Any other name, or a longer path, throws IllegalArgumentException.
        if (path.isEmpty()) {
            return this;
        } else if (path.size() == 1) {
            return switch (path.get(0)) {
                case COMPLETE_FIELD -> isComplete();
                case COUNT_FIELD -> totalCount;
                case SIZE_FIELD -> size;
                default -> throw new IllegalArgumentException("Found unknown path element [" + path.get(0) + "] in [" + getName() + "]");
            };
        }
        throw new IllegalArgumentException("path not supported for [" + getName() + "]: " + path);
    }

    /**
     * Writes a GeoJSON Feature whose geometry is null when there are no vertices, a Point for
     * exactly one vertex, and a LineString in chronological order for two or more. properties
     * always carry complete, count and size, plus sort_values when includeSortValues is set.
     */
    @Override
    public XContentBuilder doXContentBody(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        final VertexEncoding encoding = encoding();
        builder.field(TYPE_FIELD, FEATURE_TYPE);
        if (vertices.length == 0) {
            builder.nullField(GEOMETRY_FIELD);
        } else {
            builder.startObject(GEOMETRY_FIELD);
            // With a single vertex, slot 0 is read directly, since position(0) is 0 in either
            // order.
            if (vertices.length == 1) {
                builder.field(TYPE_FIELD, POINT);
                builder.startArray(COORDINATES_FIELD);
                builder.value(encoding.decodeX(vertices[0]));
                builder.value(encoding.decodeY(vertices[0]));
                builder.endArray();
            } else {
                builder.field(TYPE_FIELD, LINE_STRING);
                builder.startArray(COORDINATES_FIELD);
                for (int i = 0; i < vertices.length; i++) {
                    final long vertex = vertices[position(i)];
                    builder.startArray();
                    builder.value(encoding.decodeX(vertex));
                    builder.value(encoding.decodeY(vertex));
                    builder.endArray();
                }
                builder.endArray();
            }
            builder.endObject();
        }

        builder.startObject(PROPERTIES_FIELD);
        builder.field(COMPLETE_FIELD, isComplete());
        builder.field(COUNT_FIELD, totalCount);
        builder.field(SIZE_FIELD, size);
        if (includeSortValues) {
            builder.startArray(SORT_VALUES_FIELD);
            for (int i = 0; i < sortKeys.length; i++) {
                final long key = sortKeys[position(i)];
                builder.value(floatingPointSort ? sortFormat.format(NumericUtils.sortableLongToDouble(key)) : sortFormat.format(key));
            }
            builder.endArray();
        }
        builder.endObject();
        return builder;
    }

    /**
     * Compares all serialized state, with arrays compared by content; hashCode hashes the same
     * fields, so equal objects share a hash.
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
        final InternalLine that = (InternalLine) obj; // NOSONAR
        return Arrays.equals(vertices, that.vertices)
            && Arrays.equals(sortKeys, that.sortKeys)
            && totalCount == that.totalCount
            && size == that.size
            && policy == that.policy
            && sortOrder == that.sortOrder
            && includeSortValues == that.includeSortValues
            && floatingPointSort == that.floatingPointSort
            && Objects.equals(sortFormat, that.sortFormat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            super.hashCode(),
            Arrays.hashCode(vertices),
            Arrays.hashCode(sortKeys),
            totalCount,
            size,
            policy,
            sortOrder,
            includeSortValues,
            floatingPointSort,
            sortFormat
        );
    }

    /**
     * Package-private accessors. vertices() and sortKeys() return the internal arrays in cursor
     * order, not copies.
     */
    LineOverflowPolicy policy() {
        return policy;
    }

    SortOrder sortOrder() {
        return sortOrder;
    }

    boolean includeSortValues() {
        return includeSortValues;
    }

    DocValueFormat sortFormat() {
        return sortFormat;
    }

    boolean floatingPointSort() {
        return floatingPointSort;
    }

    long[] sortKeys() {
        return sortKeys;
    }

    long[] vertices() {
        return vertices;
    }
}
