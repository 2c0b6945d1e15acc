package io.obronor.geo.search.aggregations.metrics.hull;

import io.skylite.core.aggregations.Aggregation;

/**
 * The result of a {@code convex_hull} aggregation.
 */
public interface ConvexHull extends Aggregation {

    /**
     * The hull vertices.
     *
     * <p>Each vertex is {@code [longitude, latitude]} for a geo aggregation and {@code [x, y]}
     * for a cartesian one. An empty hull (no qualifying documents) yields a zero-length array.
     */
    double[][] vertices();

    /** The number of values that contributed to the hull. */
    long count();

    /**
     * {@code true} when the hull is the exact convex hull of the input; {@code false} when its
     * vertices were reduced or shapes were approximated by their bounding rectangles.
     */
    boolean isExact();
}
