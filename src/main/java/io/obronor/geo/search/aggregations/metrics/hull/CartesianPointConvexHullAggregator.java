/*
 * Builds one convex hull per bucket from cartesian point doc values. For each collected document,
 * every point is fed as (x, y) into that bucket's accumulator, which is taken from the shared
 * base, and each point adds one to the bucket's count. The base owns the per-bucket hull and count
 * arrays and turns them into the result; this class only supplies the leaf collector that fills
 * them.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.CartesianPointValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.CartesianPoint;
import io.skylite.core.index.fielddata.cartesian.MultiCartesianPointValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

/**
 * Per-bucket convex hull over indexed cartesian points in the raw planar coordinate space.
 *
 * <p>Every point of a document is added to the hull and counted.
 */
final class CartesianPointConvexHullAggregator extends ConvexHullAggregator {

    CartesianPointConvexHullAggregator(String name, SearchExecutionContext searchContext, Aggregator parent,
                                       ValuesSourceConfig valuesSourceConfig, int maxVertices, Map<String, Object> metadata)
            throws IOException {
        // Fixing the encoding to CARTESIAN makes the base's newAccumulator create a PlanarHull and
        // passes CARTESIAN on to the result.
        super(name, searchContext, parent, valuesSourceConfig, maxVertices, VertexEncoding.CARTESIAN, metadata);
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, final LeafBucketCollector sub) {
        // The base leaves valuesSource null, and its arrays unallocated, when the field has no
        // values, so nothing may be collected; buildAggregation then returns the empty result.
        if (valuesSource == null) {
            return LeafBucketCollector.NO_OP_COLLECTOR;
        }
        final MultiCartesianPointValues points = ((CartesianPointValuesSource) valuesSource).pointValues(ctx);
        return new LeafBucketCollectorBase(sub, points) {
            @Override
            public void collect(int doc, long bucket) throws IOException {
                // A document without a value is skipped before hullFor, so it neither allocates a
                // hull for the bucket nor adds to its count.
                if (points.advanceExact(doc)) {
                    // Fetched once per document rather than per point; hullFor grows the array to
                    // bucket + 1 and creates the accumulator the first time the bucket is seen.
                    final HullAccumulator hull = hullFor(bucket);
                    final int valuesCount = points.docValueCount();
                    for (int i = 0; i < valuesCount; i++) {
                        CartesianPoint point = points.nextValue();
                        hull.add(point.getX(), point.getY());
                        // Counted per point, not per document: a document holding three points
                        // adds 3 to count().
                        countValue(bucket);
                    }
                }
            }
        };
    }
}
