package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

/**
 * Per-bucket convex hull over indexed cartesian shapes. See
 * {@link AbstractShapeConvexHullAggregator} for the superset-hull construction; planar space
 * has no wraparound, so the rectangle's corners are fed as-is.
 */
final class CartesianShapeConvexHullAggregator extends AbstractShapeConvexHullAggregator {

    CartesianShapeConvexHullAggregator(String name, SearchExecutionContext searchContext, Aggregator parent,
                                       ValuesSourceConfig valuesSourceConfig, int maxVertices, Map<String, Object> metadata)
            throws IOException {
        super(name, searchContext, parent, valuesSourceConfig, maxVertices, VertexEncoding.CARTESIAN, metadata);
    }

    @Override
    protected void contributeCorners(HullAccumulator hull, double minX, double maxX, double minY, double maxY) {
        addCorners(hull, minX, maxX, minY, maxY);
    }
}
