package io.obronor.geo.search.aggregations.metrics.contour;

import java.util.List;

/**
 * One band of the contour: its level, its place among the levels and the polygons that draw it.
 * Each polygon is an array of rings, and each ring holds interleaved x, y coordinates.
 */
public record ContourBand(
    double value,
    double percent,
    int index,
    double ramp,
    double count,
    List<double[][]> polygons) {
}
