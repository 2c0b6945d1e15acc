package io.obronor.geo.search.aggregations.metrics.contour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Core marching-squares contour tracing for a single threshold.
 *
 * <p>Every grid point at or above the threshold is "inside", and the traced contour is the
 * boundary between inside and outside.
 *
 * <p>Crossing points lie on the cell edges, not cell centers. Each edge carries a canonical id
 * derived from the grid point it belongs to (a horizontal edge keyed by its left vertex, a
 * vertical edge by its top vertex), so two cells along an edge agree on every crossing id and
 * the per-edge segments stitch into closed rings without any epsilon matching. Ambiguous centre
 * cases (cases 5 and 10) are disambiguated by the saddle rule so the contour is seamless across
 * neighbouring cells.
 */
final class MarchingSquares {

    /** Sides of a cell, used as local crossing identifiers before a cell is known. */
    private static final int TOP = 0, RIGHT = 1, BOTTOM = 2, LEFT = 3;

    /** Marching-squares case to crossing-side connections. Case 5 and 10 are resolved by saddle(). */
    private static final int[][] CASES = new int[16][];

    static {
        CASES[0] = new int[] {};
        CASES[1] = new int[] {LEFT, TOP};
        CASES[2] = new int[] {TOP, RIGHT};
        CASES[3] = new int[] {LEFT, RIGHT};
        CASES[4] = new int[] {RIGHT, BOTTOM};
        CASES[5] = new int[] {};
        CASES[6] = new int[] {TOP, BOTTOM};
        CASES[7] = new int[] {LEFT, BOTTOM};
        CASES[8] = new int[] {BOTTOM, LEFT};
        CASES[9] = new int[] {TOP, BOTTOM};
        CASES[10] = new int[] {};
        CASES[11] = new int[] {RIGHT, BOTTOM};
        CASES[12] = new int[] {LEFT, RIGHT};
        CASES[13] = new int[] {TOP, RIGHT};
        CASES[14] = new int[] {LEFT, TOP};
        CASES[15] = new int[] {};
    }

    private MarchingSquares() {
    }

    /**
     * Traces the iso-contour of a field at a single threshold.
     *
     * @param field row-major samples of width*height; NaN means no data and is treated as outside
     * @param threshold the isovalue; the contour separates points at or above from points below
     * @return rings of [x0, y0, x1, y1, ...] in grid coordinates (x column, y row), each closed
     */
    static List<double[]> trace(double[] field, int width, int height, double threshold) {
        if (width < 2 || height < 2) {
            return List.of();
        }
        List<int[]> segEndpoints = new ArrayList<>();
        List<double[]> segCoords = new ArrayList<>();

        for (int y = 0; y + 1 < height; y++) {
            for (int x = 0; x + 1 < width; x++) {
                double nw = at(field, width, x, y);
                double ne = at(field, width, x + 1, y);
                double se = at(field, width, x + 1, y + 1);
                double sw = at(field, width, x, y + 1);

                int bits = (above(nw, threshold) ? 1 : 0)
                        | (above(ne, threshold) ? 2 : 0)
                        | (above(se, threshold) ? 4 : 0)
                        | (above(sw, threshold) ? 8 : 0);

                int[] sides = (bits == 5 || bits == 10) ? saddle(bits, nw, ne, se, sw, threshold) : CASES[bits];
                for (int i = 0; i + 1 < sides.length; i += 2) {
                    int e0 = edgeId(sides[i], x, y, width);
                    int e1 = edgeId(sides[i + 1], x, y, width);
                    segEndpoints.add(new int[] {e0, e1});
                    segCoords.add(new double[] {
                            crossingX(sides[i], x, y, field, width, threshold),
                            crossingY(sides[i], x, y, field, width, threshold),
                            crossingX(sides[i + 1], x, y, field, width, threshold),
                            crossingY(sides[i + 1], x, y, field, width, threshold)
                    });
                }
            }
        }
        return stitch(segEndpoints, segCoords);
    }

    /**
     * Resolves an ambiguous case using the cell average: when the average is at or above the
     * threshold the two inside corners are joined, otherwise they are kept apart.
     */
    private static int[] saddle(int bits, double nw, double ne, double se, double sw, double threshold) {
        double average = (value(nw) + value(ne) + value(se) + value(sw)) / 4.0;
        boolean avgHigh = average >= threshold;
        if (bits == 5) {
            return avgHigh ? new int[] {TOP, RIGHT, BOTTOM, LEFT} : new int[] {LEFT, TOP, RIGHT, BOTTOM};
        }
        return avgHigh ? new int[] {LEFT, TOP, RIGHT, BOTTOM} : new int[] {TOP, RIGHT, BOTTOM, LEFT};
    }

    /** A crossing's identity on a shared edge: horizontal edges are keyed by their left vertex, vertical ones by their top vertex. */
    private static int edgeId(int side, int x, int y, int width) {
        return switch (side) {
            case TOP -> 2 * (y * width + x);
            case BOTTOM -> 2 * ((y + 1) * width + x);
            case LEFT -> 2 * (y * width + x) + 1;
            default -> 2 * (y * width + x + 1) + 1;
        };
    }

    private static double crossingX(int side, int x, int y, double[] field, int width, double threshold) {
        return switch (side) {
            case TOP -> x + fraction(at(field, width, x, y), at(field, width, x + 1, y), threshold);
            case BOTTOM -> x + fraction(at(field, width, x, y + 1), at(field, width, x + 1, y + 1), threshold);
            case LEFT -> x;
            default -> x + 1;
        };
    }

    private static double crossingY(int side, int x, int y, double[] field, int width, double threshold) {
        return switch (side) {
            case TOP -> y;
            case BOTTOM -> y + 1;
            case LEFT -> y + fraction(at(field, width, x, y), at(field, width, x, y + 1), threshold);
            default -> y + fraction(at(field, width, x + 1, y), at(field, width, x + 1, y + 1), threshold);
        };
    }

    /** Linear interpolation fraction along an edge; collapses to the midpoint along a flat edge or missing data. */
    private static double fraction(double low, double high, double threshold) {
        if (Double.isNaN(low) || Double.isNaN(high)) {
            return 0.5;
        }
        double denom = high - low;
        if (denom == 0.0) {
            return 0.5;
        }
        double t = (threshold - low) / denom;
        return Math.min(1.0, Math.max(0.0, t));
    }

    private static double at(double[] field, int width, int x, int y) {
        return field[y * width + x];
    }

    private static boolean above(double sample, double threshold) {
        return !Double.isNaN(sample) && sample >= threshold;
    }

    private static double value(double sample) {
        return Double.isNaN(sample) ? 0.0 : sample;
    }

    /**
     * Joins segments into rings by shared edge-crossing id. Each crossing borders up to two
     * segments; chaining walks the incidence map and orients each segment by which of its
     * endpoints matches the id we arrived on.
     */
    private static List<double[]> stitch(List<int[]> endpoints, List<double[]> coords) {
        if (endpoints.isEmpty()) {
            return List.of();
        }
        // crossing id -> the (up to two) segments touching it
        HashMap<Integer, int[]> incidence = new HashMap<>(endpoints.size() * 2);
        for (int s = 0; s < endpoints.size(); s++) {
            for (int id : endpoints.get(s)) {
                int[] slot = incidence.computeIfAbsent(id, k -> new int[] {-1, -1});
                if (slot[0] == -1) {
                    slot[0] = s;
                } else if (slot[1] == -1) {
                    slot[1] = s;
                }
            }
        }

        boolean[] used = new boolean[endpoints.size()];
        List<double[]> rings = new ArrayList<>();
        for (int seed = 0; seed < endpoints.size(); seed++) {
            if (used[seed]) {
                continue;
            }
            List<Double> ring = new ArrayList<>();
            int entryId = endpoints.get(seed)[0];
            int current = seed;
            // An open chain ends on the grid border: back up to that end, so the chain is walked
            // whole. A closed loop leads back round to the seed and is walked from there.
            for (int back = seed, backId = entryId, previous; ; back = previous) {
                int[] touching = incidence.get(backId);
                previous = touching[0] == back ? touching[1] : touching[0];
                if (previous == seed) {
                    break;
                }
                if (previous == -1) {
                    entryId = backId;
                    current = back;
                    break;
                }
                int[] eps = endpoints.get(previous);
                backId = eps[0] == backId ? eps[1] : eps[0];
            }
            while (current != -1 && !used[current]) {
                used[current] = true;
                int[] eps = endpoints.get(current);
                double[] xy = coords.get(current);
                boolean fromFirst = eps[0] == entryId;
                ring.add(fromFirst ? xy[0] : xy[2]);
                ring.add(fromFirst ? xy[1] : xy[3]);
                int exitId = fromFirst ? eps[1] : eps[0];
                int[] touching = incidence.get(exitId);
                current = touching[0] == current ? touching[1] : touching[0];
                if (current == -1) {
                    // The chain ends on the border, at its last crossing.
                    ring.add(fromFirst ? xy[2] : xy[0]);
                    ring.add(fromFirst ? xy[3] : xy[1]);
                }
                entryId = exitId;
            }
            if (ring.size() >= 6) {
                double[] closed = new double[ring.size() + 2];
                for (int i = 0; i < ring.size(); i++) {
                    closed[i] = ring.get(i);
                }
                closed[ring.size()] = closed[0];
                closed[ring.size() + 1] = closed[1];
                rings.add(closed);
            }
        }
        return rings;
    }
}
