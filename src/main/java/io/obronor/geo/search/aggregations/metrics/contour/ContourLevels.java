package io.obronor.geo.search.aggregations.metrics.contour;

import java.util.Arrays;

/**
 * The levels the contour is extracted at.
 *
 * <p>Percent levels are positions in the density distribution rather than density values: asking
 * for 50% gives the threshold above which the densest cells hold half of the mass. The conversion
 * runs over cells with mass only.
 */
final class ContourLevels {

    private ContourLevels() {
    }

    /**
     * Converts percentile requests into density values.
     *
     * @param density the density of each cell
     * @param mass the mass each cell carries
     * @param percents the percentiles asked for, between 0 and 100
     * @return the density threshold for each requested percentile, in the order asked, or NaN for
     *         every one when no cell holds any mass
     */
    static double[] fromPercents(double[] density, double[] mass, double[] percents) {
        final double[] thresholds = new double[percents.length];
        int observed = 0;
        for (double point : mass) {
            if (point > 0) {
                observed++;
            }
        }
        if (observed == 0) {
            Arrays.fill(thresholds, Double.NaN);
            return thresholds;
        }

        final Integer[] order = new Integer[observed];
        int seen = 0;
        double total = 0;
        for (int i = 0; i < mass.length; i++) {
            if (mass[i] > 0) {
                order[seen++] = i;
                total += mass[i];
            }
        }
        // Walk the cells from the densest down.
        Arrays.sort(order, (x, y) -> Double.compare(density[y], density[x]));

        final int[] byPercent = ascendingOrder(percents);
        int next = 0;
        double accumulated = 0;
        double last = density[order[0]];
        for (int i = 0; i < order.length && next < byPercent.length; i++) {
            accumulated += mass[order[i]];
            last = density[order[i]];
            while (next < byPercent.length && accumulated >= percents[byPercent[next]] / 100.0 * total) {
                thresholds[byPercent[next]] = last;
                next++;
            }
        }
        // Anything left asked for more mass than there is, and is cut at the last cell reached.
        while (next < byPercent.length) {
            thresholds[byPercent[next]] = last;
            next++;
        }

        // A level must stay above zero so that empty cells are never enclosed.
        for (int i = 0; i < thresholds.length; i++) {
            if (thresholds[i] <= 0) {
                thresholds[i] = Math.nextUp(0.0);
            }
        }
        return thresholds;
    }

    /**
     * Sums the mass of every cell whose scalar value is at or above each level; cells whose
     * value is NaN are skipped.
     *
     * @param scalar the field the level is a position in
     * @param mass the mass each cell carries
     * @param thresholds the levels
     * @return the enclosed mass at each level
     */
    static double[] countsWithin(double[] scalar, double[] mass, double[] thresholds) {
        final double[] counts = new double[thresholds.length];
        for (int level = 0; level < thresholds.length; level++) {
            final double threshold = thresholds[level];
            double enclosed = 0;
            for (int i = 0; i < scalar.length; i++) {
                if (Double.isNaN(scalar[i]) == false && scalar[i] >= threshold) {
                    enclosed += mass[i];
                }
            }
            counts[level] = enclosed;
        }
        return counts;
    }

    /** Indices into the requested array, in ascending order of the value they point at. */
    private static int[] ascendingOrder(double[] values) {
        final Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = i;
        }
        Arrays.sort(boxed, (x, y) -> Double.compare(values[x], values[y]));
        final int[] order = new int[values.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = boxed[i];
        }
        return order;
    }
}
