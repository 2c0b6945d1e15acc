package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;
import io.skylite.common.lease.Releasable;
import io.skylite.common.lease.Releasables;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.ValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.common.util.LongArray;
import io.skylite.core.common.util.ObjectArray;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.metrics.MetricsAggregator;

/**
 * Base of the per-bucket convex hull aggregators.
 *
 * <p>Each bucket keeps a {@link HullAccumulator} holding at most {@code maxVertices} vertices,
 * together with a count of the values it received. Both arrays are indexed by the bucket ordinal
 * and grown on demand.
 */
public abstract class ConvexHullAggregator extends MetricsAggregator {

    /** The values source for a specific doc values type, or {@code null} when the field has no values. */
    protected final ValuesSource valuesSource;

    private final int maxVertices;
    private final VertexEncoding encoding;

    /** One hull accumulator per bucket; slots are null until a bucket first receives a value. */
    private ObjectArray<HullAccumulator> hulls;
    /** Contributing value count per bucket, exposed as {@link ConvexHull#count()}. */
    private LongArray counts;

    protected ConvexHullAggregator(
        String name,
        SearchExecutionContext searchContext,
        Aggregator parent,
        ValuesSourceConfig valuesSourceConfig,
        int maxVertices,
        VertexEncoding encoding,
        Map<String, Object> metadata
    ) throws IOException {
        super(name, searchContext, parent, metadata);
        this.maxVertices = maxVertices;
        this.encoding = encoding;
        this.valuesSource = valuesSourceConfig.hasValues() ? valuesSourceConfig.getValuesSource() : null;
        if (valuesSource != null) {
            hulls = context.bigArrays().newObjectArray(1);
            counts = context.bigArrays().newLongArray(1, true);
        }
    }

    /**
     * The accumulator used to fold a bucket's points into a hull: {@link GeodesicHull} for geo
     * hulls, {@link PlanarHull} otherwise.
     */
    public static HullAccumulator newAccumulator(VertexEncoding encoding, int maxVertices) {
        return encoding == VertexEncoding.GEO ? new GeodesicHull(maxVertices) : new PlanarHull(maxVertices);
    }

    /** The hull accumulator for {@code bucket}, allocated on first use. */
    protected final HullAccumulator hullFor(long bucket) {
        hulls = context.bigArrays().grow(hulls, bucket + 1);
        HullAccumulator hull = hulls.get(bucket);
        if (hull == null) {
            hull = newAccumulator(encoding, maxVertices);
            hulls.set(bucket, hull);
        }
        return hull;
    }

    /** Counts one contributing value (a point or a shape) into {@code bucket}. */
    protected final void countValue(long bucket) {
        counts = context.bigArrays().grow(counts, bucket + 1);
        counts.increment(bucket, 1);
    }

    @Override
    public abstract LeafBucketCollector getLeafCollector(LeafReaderContext ctx, final LeafBucketCollector sub) throws IOException;

    /**
     * Whether a hull from this aggregator that was never reduced is the exact hull. Shape
     * aggregators answer {@code false}, since they only see bounding rectangles.
     */
    protected boolean producesExactHull() {
        return true;
    }

    @Override
    public InternalAggregation buildAggregation(long owningBucketOrdinal) throws IOException {
        if (hulls == null || owningBucketOrdinal >= hulls.size()) {
            return buildEmptyAggregation();
        }
        HullAccumulator hull = hulls.get(owningBucketOrdinal);
        if (hull == null) {
            return buildEmptyAggregation();
        }
        long[] vertices = new long[hull.size()];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = hull.vertex(i);
        }
        boolean exact = producesExactHull() && hull.isReduced() == false;
        long count = owningBucketOrdinal < counts.size() ? counts.get(owningBucketOrdinal) : 0L;
        return new InternalConvexHull(name, vertices, count, exact, maxVertices, encoding, metadata());
    }

    @Override
    public InternalAggregation buildEmptyAggregation() {
        return new InternalConvexHull(name, new long[0], 0L, producesExactHull(), maxVertices, encoding, metadata());
    }

    @Override
    public void doClose() {
        Releasables.close(new Releasable[] { hulls, counts });
    }
}
