/*
 * Builds one convex hull per bucket from geo point doc values. Each point of a collected document
 * is fed into that bucket's accumulator and counted once. The GEO encoding makes the base create
 * geodesic accumulators and report vertices as [longitude, latitude]. The base owns the per-bucket
 * arrays and the result building; this class only supplies the leaf collector.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.GeoPointValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.GeoPoint;
import io.skylite.core.index.fielddata.geo.MultiGeoPointValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

/**
 * Per-bucket convex hull over indexed geo points, computed with the geo encoding.
 *
 * <p>Every point of a document is added to the hull as {@code (lon, lat)} and counted.
 */
final class GeoPointConvexHullAggregator extends ConvexHullAggregator {

    GeoPointConvexHullAggregator(
        String name,
        SearchExecutionContext searchContext,
        Aggregator parent,
        ValuesSourceConfig valuesSourceConfig,
        int maxVertices,
        Map<String, Object> metadata
    ) throws IOException {
        // GEO makes the base's newAccumulator return a GeodesicHull instead of a PlanarHull.
        super(name, searchContext, parent, valuesSourceConfig, maxVertices, VertexEncoding.GEO, metadata);
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, final LeafBucketCollector sub) {
        // A null valuesSource means the base never allocated its arrays, so collection is skipped
        // and the result is empty.
        if (valuesSource == null) {
            return LeafBucketCollector.NO_OP_COLLECTOR;
        }
        final MultiGeoPointValues points = ((GeoPointValuesSource) valuesSource).geoPointValues(ctx);
        return new LeafBucketCollectorBase(sub, points) {
            @Override
            public void collect(int doc, long bucket) throws IOException {
                // Documents without a point are skipped before hullFor, so they neither create a
                // hull nor count.
                if (points.advanceExact(doc)) {
                    final HullAccumulator hull = hullFor(bucket);
                    final int valuesCount = points.docValueCount();
                    for (int i = 0; i < valuesCount; i++) {
                        GeoPoint point = points.nextValue();
                        // Longitude goes first, in the x position, matching the [longitude,
                        // latitude] vertex order of the result; swapping the arguments would
                        // transpose the hull.
                        hull.add(point.lon(), point.lat());
                        // Counted per point, so a document with two points adds 2 to count().
                        countValue(bucket);
                    }
                }
            }
        };
    }
}
