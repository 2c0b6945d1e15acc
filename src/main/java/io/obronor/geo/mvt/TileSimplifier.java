/*
 * Generalises one tile polygon. Each flat int ring becomes a closed list of double points,
 * oriented so the outer ring has positive signedArea and holes negative. All rings go to the
 * simplifier in one call, and the result is filtered by area and converted back to open int rings.
 * The sign of each simplified ring's area decides whether it counts as an outer ring.
 */
package io.obronor.geo.mvt;

import io.skylite.geographic.simplify.TopologyPreservingSimplifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tile polygon generalisation: simplifies the outer ring and its holes together with
 * {@link TopologyPreservingSimplifier} and drops rings that collapse below a pixel.
 */
final class TileSimplifier {

    private TileSimplifier() {}

    /**
     * @param outline outer ring as flat {@code x,y} pairs in tile coordinates
     * @param holes inner rings, same encoding
     * @param tolerance maximum displacement in tile units
     * @return the simplified rings with the outer ring first, or {@code null} when simplification
     *     would collapse the polygon or yields no usable outer ring
     */
    static List<int[]> simplifyPolygon(int[] outline, List<int[]> holes, double tolerance) {
        // The outline is added first, so the simplifier input always starts with the outer ring.
        List<List<double[]>> rings = new ArrayList<>(1 + holes.size());
        rings.add(closedWound(outline, true));
        for (int[] hole : holes) {
            rings.add(closedWound(hole, false));
        }
        List<List<double[]>> simplified = TopologyPreservingSimplifier.simplify(rings, tolerance);
        if (simplified == null || simplified.isEmpty()) {
            return null;
        }
        // Drop rings that simplification flattened to under a pixel.
        List<int[]> out = new ArrayList<>(simplified.size());
        // The cut-off scales with tolerance: at tolerance 2 a ring must keep an absolute area of
        // at least 4 square tile units.
        double minArea = tolerance * tolerance;
        for (int i = 0; i < simplified.size(); i++) {
            List<double[]> ring = simplified.get(i);
            // Orientation is read back from the sign that closedWound set; any positive ring
            // counts as an outline, wherever it sits in the list.
            final boolean isOutline = TopologyPreservingSimplifier.signedArea(ring) > 0;
            if (Math.abs(TopologyPreservingSimplifier.signedArea(ring)) < minArea) {
                // Only an outline met before any ring was kept rejects the polygon; a small
                // positive ring after that is skipped like a hole.
                if (isOutline && out.isEmpty()) {
                    // The outer ring itself shrank away.
                    return null;
                }
                continue; // a degenerate hole is simply dropped
            }
            // The first kept ring must be the outer ring.
            if (out.isEmpty() && !isOutline) {
                return null;
            }
            out.add(open(ring));
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Reverses the closed ring when its area sign differs from the wanted one, so a clockwise
     * outline with negative area is flipped to positive. n = length / 2 ignores an odd trailing
     * value, and ring[0] and ring[1] must exist.
     */
    private static List<double[]> closedWound(int[] ring, boolean positive) {
        int n = ring.length / 2;
        List<double[]> out = new ArrayList<>(n + 1);
        for (int i = 0; i < n; i++) {
            out.add(new double[] {ring[2 * i], ring[2 * i + 1]});
        }
        // Close the ring by repeating its first vertex.
        out.add(new double[] {ring[0], ring[1]});
        if ((TopologyPreservingSimplifier.signedArea(out) > 0) != positive) {
            Collections.reverse(out);
        }
        return out;
    }

    /** Drops the closing vertex: MVT rings are implicitly closed. */
    private static int[] open(List<double[]> ring) {
        // n leaves out the repeated first vertex, so a closed ring of 5 points yields 4 pairs (8
        // ints); the int cast truncates toward zero.
        int n = ring.size() - 1;
        int[] out = new int[2 * n];
        for (int i = 0; i < n; i++) {
            out[2 * i] = (int) ring.get(i)[0];
            out[2 * i + 1] = (int) ring.get(i)[1];
        }
        return out;
    }
}
