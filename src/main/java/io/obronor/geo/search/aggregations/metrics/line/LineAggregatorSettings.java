package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.search.sort.SortOrder;

/**
 * Shared line aggregation settings.
 *
 * @param size the maximum number of vertices
 * @param sortOrder whether to keep the lowest ({@link SortOrder#ASC}) or highest ({@link SortOrder#DESC}) sort keys
 * @param includeSort whether to emit the retained sort keys alongside the line
 * @param overflow whether a line longer than {@code size} is truncated or simplified to fit
 * @param encoding how vertices are encoded, which decides what simplification measures
 */
public record LineAggregatorSettings(
        int size,
        SortOrder sortOrder,
        boolean includeSort,
        LineOverflowPolicy overflow,
        VertexEncoding encoding
) {
    public boolean ascending() {
        return sortOrder == SortOrder.ASC;
    }
}
