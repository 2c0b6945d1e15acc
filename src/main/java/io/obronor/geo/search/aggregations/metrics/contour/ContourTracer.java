package io.obronor.geo.search.aggregations.metrics.contour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the merged sketch cells into contour bands:
 * <ol>
 *   <li>materialise the cells onto a grid, smooth them once, and take the
 *       mean or density scalar plus the per-cell mass;</li>
 *   <li>resolve the requested ladder to scalar thresholds and trace each level
 *       with marching squares, simplifying and projecting the rings;</li>
 *   <li>assemble rings into polygons by containment nesting and make the bands
 *       disjoint by subtracting the next higher level.</li>
 * </ol>
 * The result is a {@link ContourBand} list ordered low-to-high.
 */
public final class ContourTracer {

  /** Fallback sigma (cells) when no bandwidth is given or the cell width is degenerate. */
  static final double DEFAULT_SIGMA_IN_CELLS = 1.5;

  /** Simplification tolerance in cell units. */
  private static final double SIMPLIFY_TOLERANCE_IN_CELLS = 0.25;

  private ContourTracer() {}

  /**
   * Traces bands for a set of sketch cells.
   *
   * @param cells packed grid cells
   * @param counts per-cell point counts, parallel to {@code cells}
   * @param weights per-cell value sums, parallel, or null in count mode
   * @param length populated prefix length of the arrays
   * @param grid the geometry mapping
   * @param percents the dense ladder percents, or null to use {@code levels}
   * @param levels the custom levels
   * @param bandwidth kernel bandwidth, or NaN for the default sigma
   */
  public static List<ContourBand> trace(
      long[] cells, long[] counts, double[] weights, int length, ContourGrid grid,
      double[] percents, double[] levels, double bandwidth
  ) {
    if (length == 0) {
      return List.of();
    }
    double sigma = sigmaInCells(cells, length, grid, bandwidth);
    ContourField field = ContourField.materialise(cells, counts, weights, length, grid,
        ContourField.reachOf(sigma) + 2);
    field.smooth(sigma);

    double[] mass = new double[field.width() * field.height()];
    for (int row = 0; row < field.height(); row++) {
      for (int column = 0; column < field.width(); column++) {
        mass[row * field.width() + column] = field.countAt(column, row);
      }
    }
    double[] scalar = field.hasValues() ? field.meanField() : field.densityField();

    double[] thresholds;
    double[] proportions;
    if (percents != null) {
      thresholds = ContourLevels.fromPercents(scalar, mass, percents);
      proportions = percents;
    } else {
      thresholds = levels.clone();
      proportions = null;
    }
    // Presentation order is low-to-high regardless of the request order.
    Integer[] order = new Integer[thresholds.length];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    Arrays.sort(order, (left, right) -> Double.compare(thresholds[left], thresholds[right]));

    double[] enclosed = ContourLevels.countsWithin(scalar, mass, thresholds);
    List<List<ContourPolygons.Polygon>> byLevel = new ArrayList<>(order.length);
    for (int level : order) {
      byLevel.add(polygonsAt(scalar, field, thresholds[level]));
    }

    List<ContourBand> bands = new ArrayList<>(order.length);
    for (int stacked = 0; stacked < order.length; stacked++) {
      int level = order[stacked];
      List<ContourPolygons.Polygon> band = ContourPolygons.subtract(byLevel.get(stacked),
          stacked + 1 < order.length ? byLevel.get(stacked + 1) : List.of());
      if (band.isEmpty()) {
        // Levels without polygons produce no band.
        continue;
      }
      List<double[][]> polygons = new ArrayList<>(band.size());
      for (ContourPolygons.Polygon polygon : band) {
        polygons.add(polygon.rings().toArray(new double[0][]));
      }
      bands.add(new ContourBand(
          thresholds[level],
          proportions == null ? Double.NaN : proportions[level],
          stacked,
          order.length == 1 ? 0 : (double) stacked / (order.length - 1),
          enclosed[level],
          polygons
      ));
    }
    return bands;
  }

  /** Assembles a level's mapped rings into shell/hole polygons in the global grid. */
  private static List<ContourPolygons.Polygon> polygonsAt(double[] scalar, ContourField field, double threshold) {
    if (Double.isNaN(threshold)) {
      return List.of();
    }
    List<double[]> rings = MarchingSquares.trace(scalar, field.width(), field.height(), threshold);
    List<double[]> projected = new ArrayList<>(rings.size());
    for (double[] ring : rings) {
      projected.add(ContourPolygons.project(
          ContourPolygons.simplify(ring, SIMPLIFY_TOLERANCE_IN_CELLS), field.grid(), field.originX(), field.originY()));
    }
    return ContourPolygons.assemble(projected);
  }

  /** Converts the bandwidth to cells using the cell width at the middle of the occupied rows. */
  private static double sigmaInCells(long[] cells, int length, ContourGrid grid, double bandwidth) {
    if (Double.isNaN(bandwidth)) {
      return DEFAULT_SIGMA_IN_CELLS;
    }
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (int i = 0; i < length; i++) {
      int cellY = ContourGrid.cellY(cells[i]);
      minY = Math.min(minY, cellY);
      maxY = Math.max(maxY, cellY);
    }
    double width = grid.cellWidth((minY + maxY) / 2);
    return width <= 0 ? DEFAULT_SIGMA_IN_CELLS : bandwidth / width;
  }
}
