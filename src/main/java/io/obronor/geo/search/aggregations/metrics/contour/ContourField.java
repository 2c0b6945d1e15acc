package io.obronor.geo.search.aggregations.metrics.contour;

import java.util.Arrays;

/**
 * The field the contour is traced over: the binned counts, and optionally summed values, as a
 * dense grid addressed by column and row.
 */
final class ContourField {

    /** The most cells one request will materialise before rejecting the request. */
    static final int MAX_CELLS = 2 * 1024 * 1024;

    /** Below this many documents a cell has no mean. */
    private static final double MEAN_SUPPORT_FLOOR = 0.01;

    private final ContourGrid grid;
    private final int originX;
    private final int originY;
    private final int width;
    private final int height;
    private final double[] counts;
    private final double[] weights;

    private ContourField(ContourGrid grid, int originX, int originY, int width, int height,
                         double[] counts, double[] weights) {
        this.grid = grid;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.counts = counts;
        this.weights = weights;
    }

    /**
     * Lays the cell counts out as a dense grid covering their extent plus a margin on every side.
     */
    static ContourField materialise(long[] cells, long[] counts, double[] weights, int length,
                                    ContourGrid grid, int margin) {
        if (length == 0) {
            return new ContourField(grid, 0, 0, 0, 0, new double[0], weights == null ? null : new double[0]);
        }
        // On a wrapping lattice the origin may start after the largest empty run of columns, so
        // data on both sides of the seam is laid out next to each other.
        final int[] xSpan = spanX(cells, length, grid);
        final int originX = xSpan[0] - margin;

        int yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;
        for (int i = 0; i < length; i++) {
            final int y = ContourGrid.cellY(cells[i]);
            if (y < yMin) yMin = y;
            if (y > yMax) yMax = y;
        }
        final int originY = yMin - margin;
        final long width = (long) xSpan[1] + 2L * margin;
        final long height = (long) (yMax - yMin + 1) + 2L * margin;
        if (width * height > MAX_CELLS) {
            throw new IllegalArgumentException(
                    "[contour] needs a " + width + " by " + height + " field to cover the matching documents, "
                            + "which is more than the " + MAX_CELLS + " cells a single request will materialise. "
                            + "Either lower [precision] so each cell covers more ground, or narrow the query so "
                            + "the data spans less of it.");
        }

        final int w = (int) width;
        final double[] cellCounts = new double[(int) (width * height)];
        final double[] cellWeights = weights == null ? null : new double[cellCounts.length];
        for (int i = 0; i < length; i++) {
            final int x = wrappedColumn(ContourGrid.cellX(cells[i]), originX, grid);
            final int y = ContourGrid.cellY(cells[i]) - originY;
            final int index = y * w + x;
            cellCounts[index] += counts[i];
            if (cellWeights != null) {
                cellWeights[index] += weights[i];
            }
        }
        return new ContourField(grid, originX, originY, w, (int) height, cellCounts, cellWeights);
    }

    /**
     * On a planar grid the occupied columns are simply an interval. On a wrapping grid they are a
     * set on a ring, and the span kept is the complement of the longest unoccupied run when that
     * is narrower than the plain interval.
     *
     * @return the origin column and the width of the span
     */
    private static int[] spanX(long[] cells, int length, ContourGrid grid) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int i = 0; i < length; i++) {
            final int x = ContourGrid.cellX(cells[i]);
            if (x < min) min = x;
            if (x > max) max = x;
        }
        final int plainWidth = max - min + 1;
        if (grid.wraps() == false) {
            return new int[] {min, plainWidth};
        }

        final int extent = grid.extentInCells();
        final int[] columns = new int[length];
        for (int i = 0; i < length; i++) {
            columns[i] = ContourGrid.cellX(cells[i]);
        }
        Arrays.sort(columns);

        // The longest unoccupied run, including the one that crosses the lattice's seam.
        int start = min;
        int gap = 0;
        for (int i = 1; i < length; i++) {
            final int between = columns[i] - columns[i - 1] - 1;
            if (between > gap) {
                gap = between;
                start = columns[i];
            }
        }
        final int wrapped = extent - 1 - columns[length - 1] + columns[0];
        if (wrapped > gap) {
            gap = wrapped;
            start = columns[0];
        }

        final int run = extent - gap;
        return run < plainWidth ? new int[] {start, run} : new int[] {min, plainWidth};
    }

    /**
     * The column's offset from the origin, taken modulo the lattice on a wrapping grid.
     */
    private static int wrappedColumn(int column, int originX, ContourGrid grid) {
        if (grid.wraps() == false) {
            return column - originX;
        }
        return Math.floorMod(column - originX, grid.extentInCells());
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    boolean isEmpty() {
        return width == 0 || height == 0;
    }

    ContourGrid grid() {
        return grid;
    }

    int originX() {
        return originX;
    }

    int originY() {
        return originY;
    }

    double countAt(int col, int row) {
        return counts[row * width + col];
    }

    double totalCount() {
        double total = 0;
        for (double c : counts) {
            total += c;
        }
        return total;
    }

    /**
     * The count per unit of cell area, using each row's true cell area on the geographic grid.
     */
    double[] densityField() {
        final double[] density = new double[counts.length];
        for (int row = 0; row < height; row++) {
            final double area = grid.cellArea(originY + row);
            final int base = row * width;
            for (int col = 0; col < width; col++) {
                density[base + col] = counts[base + col] / area;
            }
        }
        return density;
    }

    /**
     * The mean value per cell: the summed values divided by the count, or NaN where the count is
     * too small to support a mean.
     */
    double[] meanField() {
        if (weights == null) {
            throw new IllegalStateException("no value field was accumulated");
        }
        final double[] mean = new double[counts.length];
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] < MEAN_SUPPORT_FLOOR) {
                mean[i] = Double.NaN;
            } else {
                mean[i] = weights[i] / counts[i];
            }
        }
        return mean;
    }

    boolean hasValues() {
        return weights != null;
    }

    /**
     * Gives the field a Gaussian-like blur of the given deviation, in cells, by passing a running
     * mean three times. The value sums are blurred with the same radii as the counts. Cells
     * outside the field count as zero.
     */
    void smooth(double sigma) {
        if (sigma <= 0 || isEmpty()) {
            return;
        }
        for (int radius : boxRadii(sigma)) {
            if (radius <= 0) {
                continue;
            }
            blur(counts, radius);
            if (weights != null) {
                blur(weights, radius);
            }
        }
    }

    /**
     * The number of cells the smoothing spreads a single measurement over.
     */
    static int reachOf(double sigma) {
        if (sigma <= 0) {
            return 0;
        }
        int reach = 0;
        for (int r : boxRadii(sigma)) {
            reach += r;
        }
        return reach;
    }

    /** The three running-mean radii whose combined variance is the requested one. */
    private static int[] boxRadii(double sigma) {
        final double ideal = Math.sqrt(12.0 * sigma * sigma / 3.0 + 1.0);
        int lower = (int) Math.floor(ideal);
        if (lower % 2 == 0) {
            lower--;
        }
        lower = Math.max(1, lower);
        final int upper = lower + 2;
        final double correction = (12.0 * sigma * sigma - 3.0 * lower * lower - 12.0 * lower - 9.0)
                / (-4.0 * lower - 4.0);
        final int nLower = Math.min(3, Math.max(0, (int) Math.round(correction)));

        final int[] radii = new int[3];
        for (int pass = 0; pass < 3; pass++) {
            final int size = pass < nLower ? lower : upper;
            radii[pass] = (size - 1) / 2;
        }
        return radii;
    }

    private void blur(double[] field, int radius) {
        blurHorizontally(field, radius);
        blurVertically(field, radius);
    }

    private void blurHorizontally(double[] field, int radius) {
        final double[] source = field.clone();
        final double norm = 1.0 / (2 * radius + 1);
        for (int row = 0; row < height; row++) {
            final int base = row * width;
            double windowSum = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                windowSum += sampleRow(source, base, dx);
            }
            for (int col = 0; col < width; col++) {
                field[base + col] = windowSum * norm;
                windowSum += sampleRow(source, base, col + radius + 1);
                windowSum -= sampleRow(source, base, col - radius);
            }
        }
    }

    private void blurVertically(double[] field, int radius) {
        final double[] source = field.clone();
        final double norm = 1.0 / (2 * radius + 1);
        for (int col = 0; col < width; col++) {
            double windowSum = 0;
            for (int dy = -radius; dy <= radius; dy++) {
                windowSum += sampleColumn(source, col, dy);
            }
            for (int row = 0; row < height; row++) {
                field[row * width + col] = windowSum * norm;
                windowSum += sampleColumn(source, col, row + radius + 1);
                windowSum -= sampleColumn(source, col, row - radius);
            }
        }
    }

    private double sampleRow(double[] row, int base, int col) {
        return col < 0 || col >= width ? 0 : row[base + col];
    }

    private double sampleColumn(double[] plane, int col, int row) {
        return row < 0 || row >= height ? 0 : plane[row * width + col];
    }
}
