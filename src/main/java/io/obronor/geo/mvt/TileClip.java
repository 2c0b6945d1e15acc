/*
 * Clips interleaved x,y tile coordinates, integer or sampled doubles, to the square [low, high] on
 * both axes and cleans up the result. Rings are clipped Sutherland–Hodgman style against the
 * bounds x >= low, x <= high, y >= low and y <= high in turn, via keeps and crossing, then
 * rounded, tidied and rejected if degenerate. Lines are clipped segment by segment with
 * Liang–Barsky and stitched back into runs that break wherever the line leaves the square. Both
 * paths finish in tidy, which drops repeated vertices and, for rings only, collinear ones, using
 * an exact cross-product test.
 */
package io.obronor.geo.mvt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Clips and tidies integer tile geometry to a square coordinate range.
 */
final class TileClip {

    private TileClip() {}

    /**
     * Clips a polygon ring to {@code [low, high]} on both axes, one edge at a time, returning
     * {@code null} when fewer than three vertices or no area remain.
     */
    static int[] clipRing(int[] ring, int low, int high) {
        return clipRing(toDouble(ring), low, high);
    }

    /**
     * A last vertex equal to the first is dropped, so a ring may be passed open or closed.
     */
    static int[] clipRing(double[] sampled, int low, int high) {
        int n = sampled.length / 2;
        if (n > 1 && sampled[0] == sampled[2 * (n - 1)] && sampled[1] == sampled[2 * n - 1]) {
            n--;
        }
        double[] ringx = new double[n];
        double[] ringy = new double[n];
        boolean inside = true;
        // If every vertex is already inside, clipping is skipped and only rounding and tidying
        // apply.
        for (int i = 0; i < n; i++) {
            ringx[i] = sampled[2 * i];
            ringy[i] = sampled[2 * i + 1];
            inside &= ringx[i] >= low && ringx[i] <= high && ringy[i] >= low && ringy[i] <= high;
        }
        if (inside == false) {
            // Each input vertex adds at most one intersection and itself, so 2m+2 slots always
            // suffice; if a pass empties the ring, the remaining edges are skipped.
            for (int edge = 0; edge < 4 && ringx.length > 0; edge++) {
                int m = ringx.length;
                double[] kx = new double[2 * m + 2];
                double[] ky = new double[2 * m + 2];
                int count = 0;
                // Starting from the last vertex makes the closing edge, from last back to first,
                // part of each pass.
                double px = ringx[m - 1];
                double py = ringy[m - 1];
                boolean pin = keeps(edge, px, py, low, high);
                for (int i = 0; i < m; i++) {
                    double cx = ringx[i];
                    double cy = ringy[i];
                    boolean cin = keeps(edge, cx, cy, low, high);
                    if (cin != pin) {
                        // crossing is called only when the endpoints lie on opposite sides of the
                        // edge, so its denominator is non-zero; for example, edge 0 with low 0
                        // from (-10,5) to (10,5) gives t = 0.5 and the point (0,5).
                        double t = crossing(edge, px, py, cx, cy, low, high);
                        kx[count] = px + (cx - px) * t;
                        ky[count++] = py + (cy - py) * t;
                    }
                    if (cin) {
                        kx[count] = cx;
                        ky[count++] = cy;
                    }
                    px = cx;
                    py = cy;
                    pin = cin;
                }
                ringx = Arrays.copyOf(kx, count);
                ringy = Arrays.copyOf(ky, count);
            }
        }
        int[] out = new int[ringx.length * 2];
        for (int i = 0; i < ringx.length; i++) {
            // Rounding can make neighbours coincide or fall into line, which tidy then removes.
            out[2 * i] = (int) Math.round(ringx[i]);
            out[2 * i + 1] = (int) Math.round(ringy[i]);
        }
        int[] tidied = tidy(out, true);
        // A ring that collapses to a strip along the clip bounds has zero area and is dropped.
        if (tidied.length < 6 || doubleArea(tidied) == 0) {
            return null;
        }
        return tidied;
    }

    /** The clipped vertex runs of a line, split wherever it leaves the {@code [low, high]} square. */
    static List<int[]> clipLine(int[] line, int low, int high) {
        return clipLine(toDouble(line), low, high);
    }

    /**
     * Each segment is clipped on its own, with t0 and t1 bounding the visible part; a line with
     * fewer than two vertices has no segments and yields an empty list.
     */
    static List<int[]> clipLine(double[] sampled, int low, int high) {
        List<int[]> output = new ArrayList<>();
        List<Integer> run = new ArrayList<>();
        for (int i = 0; i + 3 < sampled.length; i += 2) {
            double x1 = sampled[i];
            double y1 = sampled[i + 1];
            double x2 = sampled[i + 2];
            double y2 = sampled[i + 3];
            double dx = x2 - x1;
            double dy = y2 - y1;
            double t0 = 0;
            double t1 = 1;
            // p and q follow the edge order of keeps, and the segment is inside edge k where
            // p[k]*t <= q[k]. Example: (-10,5) to (10,5) with low 0 and high 40 gives p
            // {-20,20,0,0} and q {-10,50,5,35}, so t0 = 0.5, t1 = 1, and the clipped segment runs
            // from (0,5) to (10,5).
            double[] p = new double[] { -dx, dx, -dy, dy };
            double[] q = new double[] { x1 - low, high - x1, y1 - low, high - y1 };
            boolean visible = true;
            for (int edge = 0; edge < 4 && visible; edge++) {
                // A segment parallel to an edge is visible only if it lies on that edge's inner
                // side.
                if (p[edge] == 0) {
                    visible = q[edge] >= 0;
                } else {
                    double r = q[edge] / p[edge];
                    if (p[edge] < 0) {
                        t0 = Math.max(t0, r);
                    } else {
                        t1 = Math.min(t1, r);
                    }
                    visible = t0 <= t1;
                }
            }
            // A hidden segment ends the current run.
            if (visible == false) {
                flush(run, output);
                continue;
            }
            int sx1 = (int) Math.round(x1 + dx * t0);
            int sy1 = (int) Math.round(y1 + dy * t0);
            int sx2 = (int) Math.round(x1 + dx * t1);
            int sy2 = (int) Math.round(y1 + dy * t1);
            int size = run.size();
            // A segment continues the run only when its clipped start rounds to the run's last
            // point; otherwise the run is closed and a new one begins.
            if (size == 0 || run.get(size - 2) != sx1 || run.get(size - 1) != sy1) {
                flush(run, output);
                run.add(sx1);
                run.add(sy1);
            }
            run.add(sx2);
            run.add(sy2);
            // t1 below 1 means the segment leaves the square, so the run ends even if a later
            // segment re-enters at the same point.
            if (t1 < 1) {
                flush(run, output);
            }
        }
        flush(run, output);
        return output;
    }

    private static double[] toDouble(int[] input) {
        double[] out = new double[input.length];
        for (int i = 0; i < input.length; i++) {
            out[i] = input[i];
        }
        return out;
    }

    /**
     * Runs that tidy reduces to fewer than two distinct vertices are dropped.
     */
    private static void flush(List<Integer> run, List<int[]> output) {
        if (run.isEmpty()) {
            return;
        }
        int[] values = new int[run.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = run.get(i);
        }
        run.clear();
        int[] tidied = tidy(values, false);
        if (tidied.length >= 4) {
            output.add(tidied);
        }
    }

    /**
     * Removes consecutive duplicate vertices and, on a ring, vertices collinear with their
     * neighbors, including across the ring's closing point.
     */
    static int[] tidy(int[] line, boolean ring) {
        // px and py work as a stack of kept vertices; the closing pass advances start instead of
        // shifting the arrays.
        int n = line.length / 2;
        int[] px = new int[n];
        int[] py = new int[n];
        int count = 0;
        int start = 0;

        for (int i = 0; i < n; i++) {
            int x = line[2 * i];
            int y = line[2 * i + 1];
            if (count > 0 && px[count - 1] == x && py[count - 1] == y) {
                continue;
            }
            px[count] = x;
            py[count] = y;
            count++;
            // Collapse duplicates and collinear vertices exposed by the append.
            while (true) {
                // Removing one vertex can expose another duplicate or collinear triple at the top,
                // so the loop keeps checking; on a ring, (0,0),(1,0),(2,0) leaves (0,0),(2,0),
                // while on a line only duplicates go.
                if (count >= 2 && px[count - 1] == px[count - 2] && py[count - 1] == py[count - 2]) {
                    count--;
                } else if (count >= 3 && removable(
                    px[count - 3], py[count - 3],
                    px[count - 2], py[count - 2],
                    px[count - 1], py[count - 1], ring
                )) {
                    // The middle vertex is dropped by moving the newest vertex into its slot.
                    px[count - 2] = px[count - 1];
                    py[count - 2] = py[count - 1];
                    count--;
                } else {
                    break;
                }
            }
        }

        if (ring) {
            // Drop end vertices equal to or collinear across the closing point, then start
            // vertices collinear across it.
            chip:
            while (count - start >= 2) {
                if (px[count - 1] == px[start] && py[count - 1] == py[start]) {
                    count--;
                } else if (count - start >= 3 && removable(
                    px[count - 2], py[count - 2],
                    px[count - 1], py[count - 1],
                    px[start], py[start], true
                )) {
                    count--;
                } else if (count - start >= 3 && removable(
                    px[count - 1], py[count - 1],
                    px[start], py[start],
                    px[start + 1], py[start + 1], true
                )) {
                    start++;
                } else {
                    break chip;
                }
            }
        }

        // The output holds vertices start through count-1 and stays open, with no repeated closing
        // vertex.
        int[] out = new int[2 * (count - start)];
        for (int i = start; i < count; i++) {
            out[2 * (i - start)] = px[i];
            out[2 * (i - start) + 1] = py[i];
        }
        return out;
    }

    /**
     * True on a ring when {@code b} is collinear with {@code a} and {@code c}. Uses {@code long}
     * arithmetic when the differences are small enough, else {@code BigInteger}.
     */
    private static boolean removable(long ax, long ay, long bx, long by, long cx, long cy, boolean ring) {
        // Lines never drop collinear vertices. A zero cross product means b lies on the line
        // through a and c, between them or folded back, so (0,0),(5,0),(2,0) also removes (5,0).
        if (ring == false) {
            return false;
        }
        // Coordinates are ints, but their differences can reach about 2^32, so the long path is
        // taken only when every product is sure to fit.
        if (small(bx - ax) && small(by - ay) && small(cx - ax) && small(cy - ay)) {
            return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax) == 0;
        }
        BigInteger cross = big(bx - ax).multiply(big(cy - ay)).subtract(big(by - ay).multiply(big(cx - ax)));
        return cross.signum() == 0;
    }

    /** True where the value's magnitude is below 2^31, so products of two such values fit a long. */
    private static boolean small(long value) {
        return value > Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

    private static BigInteger big(long value) {
        return BigInteger.valueOf(value);
    }

    /**
     * Points exactly on a bound count as inside.
     */
    private static boolean keeps(int edge, double x, double y, int low, int high) {
        return switch (edge) {
            case 0 -> x >= low;
            case 1 -> x <= high;
            case 2 -> y >= low;
            default -> y <= high;
        };
    }

    /**
     * Returns the fraction t along the segment from the first point at which it meets that edge's
     * bound.
     */
    private static double crossing(int edge, double x1, double y1, double x2, double y2, int low, int high) {
        return switch (edge) {
            case 0 -> (low - x1) / (x2 - x1);
            case 1 -> (high - x1) / (x2 - x1);
            case 2 -> (low - y1) / (y2 - y1);
            default -> (high - y1) / (y2 - y1);
        };
    }

    /**
     * Shoelace sum, equal to twice the signed area; only the zero test is used, so orientation
     * does not matter, and the long casts keep each product from overflowing int.
     */
    private static long doubleArea(int[] ring) {
        long sum = 0;
        int n = ring.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            sum += (long) ring[2 * i] * ring[2 * j + 1] - (long) ring[2 * j] * ring[2 * i + 1];
        }
        return sum;
    }
}
