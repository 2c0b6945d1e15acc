package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

/**
 * Per-bucket convex hull over indexed {@code geo_shape} geometries, in geo coordinates.
 *
 * <p>A bounding rectangle whose western longitude lies east of its eastern longitude crosses the
 * antimeridian; {@link #contributeCorners} splits it into two rectangles at ±180°.
 */
final class GeoShapeConvexHullAggregator extends AbstractShapeConvexHullAggregator {

    GeoShapeConvexHullAggregator(
        String name,
        SearchExecutionContext searchContext,
        Aggregator parent,
        ValuesSourceConfig valuesSourceConfig,
        int maxVertices,
        Map<String, Object> metadata
    ) throws IOException {
        super(name, searchContext, parent, valuesSourceConfig, maxVertices, VertexEncoding.GEO, metadata);
    }

    @Override
    protected void contributeCorners(HullAccumulator hull, double minLon, double maxLon, double minLat, double maxLat) {
        if (minLon <= maxLon) {
            addCorners(hull, minLon, maxLon, minLat, maxLat);
        } else {
            // Crosses the antimeridian: one rectangle on each side of ±180°.
            addCorners(hull, minLon, 180.0, minLat, maxLat);
            addCorners(hull, -180.0, maxLon, minLat, maxLat);
        }
    }
}
