package io.obronor.geo.mvt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encodes graph edges as MVT line features.
 *
 * <p>Edge properties:
 *
 * <ul>
 *   <li>{@code reachable}  - both endpoints are inside the handed node list
 *   <li>{@code _source} / {@code _target} - as {@code long}; a store-backed
 *       graph's identifier routinely exceeds a {@code double}'s 53 bits
 * </ul>
 */
final class GraphLayer {

    static final String LAYER = "graph";

    private GraphLayer() {}

    /**
     * One decoded edge ready for projection.
     *
     * @param geometry the polyline as source-CRS coordinates, or {@code null}
     *     when no geometry source was configured
     */
    record Edge(long source, long target, double[][] geometry, Double weight) {}

    /**
     * Writes the edge layer into {@code layer} and returns the number drawn.
     *
     * @param edges the edges to draw
     * @param reachable identifiers the walk reached, or {@code null} to omit
     *     the {@code reachable} flag
     * @param buffer pixels of slack allowed past the tile edge before an edge
     *     counts as inside it
     */
    static int render(MvtWriter.Layer layer, TileRenderer tiles, List<Edge> edges, Set<Long> reachable, int buffer) {
        int drawn = 0;
        for (Edge edge : edges) {
            double[][] geometry = edge.geometry();
            if (geometry == null || geometry.length < 2) {
                continue;
            }

            // Visibility is judged on the whole edge's bbox, so an edge that
            // crosses the tile without a vertex inside it still draws.
            int[] projected = new int[geometry.length * 2];
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < geometry.length; i++) {
                int[] point = tiles.project(geometry[i][0], geometry[i][1]);
                projected[2 * i] = point[0];
                projected[2 * i + 1] = point[1];
                minX = Math.min(minX, point[0]);
                minY = Math.min(minY, point[1]);
                maxX = Math.max(maxX, point[0]);
                maxY = Math.max(maxY, point[1]);
            }
            if (overlapsTile(minX, minY, maxX, maxY, tiles.extent(), buffer) == false) {
                continue;
            }

            Map<String, Object> tags = new LinkedHashMap<>();
            // MVT integers are signed 64-bit varints: `long` is carried
            // natively and a store-backed graph's identifiers do not fit in a
            // double's 53 bits.
            tags.put("_source", edge.source());
            tags.put("_target", edge.target());
            if (edge.weight() != null) {
                tags.put("weight", edge.weight());
            }
            if (reachable != null) {
                // Stringified values break predicate styling, so this is a
                // real boolean.
                tags.put("reachable", reachable.contains(edge.source()) && reachable.contains(edge.target()));
            }

            layer.feature(null, MvtWriter.GeometryType.LINE_STRING, List.of(projected), tags);
            drawn++;
        }
        return drawn;
    }

    private static boolean overlapsTile(int minX, int minY, int maxX, int maxY, int extent, int buffer) {
        return maxX >= -buffer && minX <= extent + buffer && maxY >= -buffer && minY <= extent + buffer;
    }
}
