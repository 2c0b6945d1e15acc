package io.obronor.geo.search.aggregations.metrics.hull;

/**
 * Accumulates the points that contribute to a convex hull, in whatever surface geometry the
 * hull is computed in.
 */
public interface HullAccumulator {

    /** Adds one point. Exact duplicates are folded. */
    void add(double x, double y);

    /** Number of vertices currently on the hull. */
    int size();

    /** True once the hull has been reduced below its exact size. */
    boolean isReduced();

    /** The packed input vertex at the given position, in hull order. */
    long vertex(int index);
}
