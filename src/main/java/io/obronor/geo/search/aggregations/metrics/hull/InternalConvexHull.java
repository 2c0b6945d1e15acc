/*
 * Holds one shard's convex hull as packed vertices, along with the number of input points and an
 * exactness flag, sends it between nodes and renders it as a GeoJSON Feature. To merge shard
 * results, reduce decodes every vertex, feeds it to a fresh accumulator built with this instance's
 * encoding and vertex budget, and reads the merged vertices back in hull order. The stream
 * constructor must read the fields in the same order that doWriteTo writes them.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;
import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The per-shard representation of a convex hull.
 *
 * <p>Carries the retained vertices in hull order, the count of input points that produced
 * them, and whether the hull is exact. {@link #reduce} is itself hull computation, which is
 * sound because the hull of a union carries no information the per-shard hulls dropped.
 */
public class InternalConvexHull extends InternalAggregation implements ConvexHull {

    static final String TYPE_FIELD = "type";
    static final String FEATURE_TYPE = "Feature";
    static final String GEOMETRY_FIELD = "geometry";
    static final String COORDINATES_FIELD = "coordinates";
    static final String PROPERTIES_FIELD = "properties";
    static final String COUNT_FIELD = "count";
    static final String EXACT_FIELD = "exact";
    static final String VERTICES_FIELD = "vertices";

    static final String POLYGON = "Polygon";
    static final String LINE_STRING = "LineString";
    static final String POINT = "Point";

    /**
     * Packed vertices in hull order, decoded through encoding; the array length decides the
     * geometry that is rendered.
     */
    private final long[] hull;
    /**
     * Number of input points behind the hull, not the number of vertices kept.
     */
    private final long count;
    private final boolean exact;
    private final int maxVertices;
    private final VertexEncoding encoding;

    public InternalConvexHull(String name, long[] hull, long count, boolean exact, int maxVertices,
                              VertexEncoding encoding, Map<String, Object> metadata) {
        super(name, metadata);
        this.hull = hull;
        this.count = count;
        this.exact = exact;
        this.maxVertices = maxVertices;
        this.encoding = encoding;
    }

    public InternalConvexHull(StreamInput in) throws IOException {
        // The read order must mirror doWriteTo field for field, or every later value is misread.
        super(in);
        this.hull = in.readLongArray();
        this.count = in.readVLong();
        this.exact = in.readBoolean();
        this.maxVertices = in.readVInt();
        this.encoding = in.readEnum(VertexEncoding.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeLongArray(hull);
        out.writeVLong(count);
        out.writeBoolean(exact);
        out.writeVInt(maxVertices);
        out.writeEnum(encoding);
    }

    @Override
    public String getWriteableName() {
        return "convex_hull";
    }

    @Override
    public InternalAggregation reduce(List<InternalAggregation> aggregations, ReduceContext reduceContext) {
        // Built from this instance's encoding and budget, so the encoding of each incoming
        // aggregation is never consulted and is taken to be the same.
        HullAccumulator accumulator = ConvexHullAggregator.newAccumulator(encoding, maxVertices);
        long total = 0;
        boolean allExact = true;
        for (InternalAggregation aggregation : aggregations) {
            InternalConvexHull other = (InternalConvexHull) aggregation;
            // Counts add up even though vertices do not: shards reporting 1000 and 500 points give
            // 1500, however many vertices survive.
            total += other.count;
            allExact &= other.exact;
            // Only retained vertices are re-added, which is enough because interior points of a
            // shard hull cannot lie on the hull of the union.
            for (long vertex : other.hull) {
                accumulator.add(encoding.decodeX(vertex), encoding.decodeY(vertex));
            }
        }

        long[] merged = new long[accumulator.size()];
        for (int i = 0; i < merged.length; i++) {
            merged[i] = accumulator.vertex(i);
        }
        // Inputs that were all exact still merge to an inexact result once the accumulator has to
        // cut its vertex count; for example, two 80-vertex shard hulls whose union needs 120
        // vertices under a budget of 100.
        allExact &= accumulator.isReduced() == false;
        return new InternalConvexHull(name, merged, total, allExact, maxVertices, encoding, getMetadata());
    }

    @Override
    protected boolean mustReduceOnSingleInternalAgg() {
        return false;
    }

    @Override
    public double[][] vertices() {
        // Decodes into fresh arrays on every call, one longitude-latitude style pair per vertex.
        double[][] vertices = new double[hull.length][];
        for (int i = 0; i < hull.length; i++) {
            vertices[i] = new double[] { encoding.decodeX(hull[i]), encoding.decodeY(hull[i]) };
        }
        return vertices;
    }

    @Override
    public long count() {
        return count;
    }

    @Override
    public boolean isExact() {
        return exact;
    }

    /** The retained vertices, packed. */
    public long[] encodedVertices() {
        // Returns the field itself rather than a copy, so changes a caller makes show up in this
        // aggregation.
        return hull;
    }

    /** The geometry the vertices are encoded in. */
    public VertexEncoding encoding() {
        return encoding;
    }

    @Override
    public Object getProperty(List<String> path) {
        // An empty path selects the aggregation itself; a single element selects a scalar, and the
        // vertices element gives the number of vertices, not their coordinates.
        if (path.isEmpty()) {
            return this;
        }
        if (path.size() == 1) {
            return switch (path.get(0)) {
                case COUNT_FIELD -> count;
                case EXACT_FIELD -> exact;
                case VERTICES_FIELD -> hull.length;
                default -> throw new IllegalArgumentException("Found unknown path element [" + path.get(0) + "] in [" + getName() + "]");
            };
        }
        throw new IllegalArgumentException("path not supported for [" + getName() + "]: " + path);
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.field(TYPE_FIELD, FEATURE_TYPE);

        // An empty hull is rendered as a null geometry, with the properties still written.
        if (hull.length == 0) {
            builder.nullField(GEOMETRY_FIELD);
        } else {
            builder.startObject(GEOMETRY_FIELD);
            if (hull.length == 1) {
                builder.field(TYPE_FIELD, POINT);
                builder.startArray(COORDINATES_FIELD);
                builder.value(encoding.decodeX(hull[0]));
                builder.value(encoding.decodeY(hull[0]));
                builder.endArray();
            } else if (hull.length == 2) {
                builder.field(TYPE_FIELD, LINE_STRING);
                builder.startArray(COORDINATES_FIELD);
                writeVertex(builder, hull[0]);
                writeVertex(builder, hull[1]);
                builder.endArray();
            } else {
                builder.field(TYPE_FIELD, POLYGON);
                // Polygon coordinates are a list of rings and only the outer ring is written:
                // three vertices become four positions once the ring is closed.
                builder.startArray(COORDINATES_FIELD);
                builder.startArray();
                for (long vertex : hull) {
                    writeVertex(builder, vertex);
                }
                // Close the ring, as GeoJSON requires.
                writeVertex(builder, hull[0]);
                builder.endArray();
                builder.endArray();
            }
            builder.endObject();
        }

        builder.startObject(PROPERTIES_FIELD);
        builder.field(COUNT_FIELD, count);
        builder.field(EXACT_FIELD, exact);
        // Reports the number of retained vertices, which is smaller than the true hull when exact
        // is false.
        builder.field(VERTICES_FIELD, hull.length);
        builder.endObject();

        return builder;
    }

    private void writeVertex(XContentBuilder builder, long vertex) throws IOException {
        builder.startArray();
        builder.value(encoding.decodeX(vertex));
        builder.value(encoding.decodeY(vertex));
        builder.endArray();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (super.equals(obj) == false) return false;
        InternalConvexHull other = (InternalConvexHull) obj;
        // Compares vertex arrays by content, so two results with the same vertices in the same
        // order are equal even when they are separate arrays.
        return Arrays.equals(hull, other.hull)
            && count == other.count
            && exact == other.exact
            && maxVertices == other.maxVertices
            && encoding == other.encoding;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), Arrays.hashCode(hull), count, exact, maxVertices, encoding);
    }

    int maxVertices() {
        return maxVertices;
    }
}
