package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.Aggregation;

import java.util.List;

/**
 * A GeoJSON Feature carrying a bounded line reconstructed from per-document point samples.
 */
public interface Line extends Aggregation {

    /**
     * The retained line vertices as {@code [x, y]} pairs in chronological order.
     */
    double[][] coordinates();

    /**
     * {@code true} when {@code #totalCount()} is less than or equal to {@code #size()}.
     */
    boolean isComplete();

    /**
     * The number of points belonging to the aggregation bucket before any capping or pruning.
     */
    long totalCount();

    /**
     * Returns the maximum number of vertices retained by this aggregation.
     */
    int size();

    /**
     * The rendered sort values of the retained vertices, in the order of {@link #coordinates()};
     * {@code null} unless {@code include_sort} asked for them.
     */
    List<Object> sortValues();
}
