package io.obronor.geo.mvt;

import io.obronor.geo.search.aggregations.metrics.hull.ConvexHull;
import io.obronor.geo.search.aggregations.metrics.line.Line;
import io.skylite.common.geometry.utils.Geohash;
import io.skylite.core.aggregations.Aggregation;
import io.skylite.core.aggregations.Aggregations;
import io.skylite.core.aggregations.bucket.MultiBucketsAggregation;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.search.SearchHit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.search.aggregations.metrics.NumericMetricsAggregation;

/**
 * Projects search hits and aggregation results into MVT layers, in tile-local
 * coordinates, dropping parts that fall outside the buffered tile.
 *
 * <p>Tile-unit math:
 * <pre>
 *   tx = xOf(lon, z)   // fractional
 *   ty = yOf(lat, z)
 *   ux = round((tx - tileX) * extent)
 *   uy = round((ty - tileY) * extent)
 * </pre>
 */
final class TileRenderer {

    static final String HITS_LAYER = "hits";
    static final String AGGS_LAYER = "aggs";
    static final String META_LAYER = "meta";

    private final int zoom;
    private final long tileX;
    private final long tileY;
    private final int extent;

    TileRenderer(int zoom, long tileX, long tileY, int extent) {
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        this.extent = extent;
    }

    /** Projects lon/lat to tile-local coordinates (may lie outside [0, extent]). */
    int[] project(double lon, double lat) {
        double ux = (TileGeometry.xOf(lon, zoom) - tileX) * extent;
        double uy = (TileGeometry.yOf(lat, zoom) - tileY) * extent;
        return new int[] { (int) Math.round(ux), (int) Math.round(uy) };
    }

    int extent() {
        return extent;
    }

    boolean within(int[] point, int buffer) {
        return point[0] >= -buffer && point[0] <= extent + buffer
            && point[1] >= -buffer && point[1] <= extent + buffer;
    }

    /** Renders hits as features tagged with _id and the requested fields. Returns # rendered. */
    int renderHits(
        MvtWriter.Layer layer,
        SearchHit[] hits,
        String geoPointField,
        List<String> attributeFields,
        int buffer,
        double simplify
    ) {
        int count = 0;
        for (SearchHit hit : hits) {
            List<Object> geoValues = valuesOf(hit, geoPointField);
            if (geoValues.isEmpty()) {
                continue;
            }
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("_id", hit.getId());
            for (String field : attributeFields) {
                List<Object> values = valuesOf(hit, field);
                if (!values.isEmpty()) {
                    attributes.put(field, tagValue(values.get(0)));
                }
            }
            // Decode every value the field may hold.
            Map<MvtWriter.GeometryType, List<int[]>> parts = new LinkedHashMap<>();
            for (Object value : geoValues) {
                collect(value, parts, buffer, simplify);
            }
            if (parts.isEmpty()) {
                continue;
            }
            for (Map.Entry<MvtWriter.GeometryType, List<int[]>> entry : parts.entrySet()) {
                // Points are joined into a single MultiPoint part; paths and polygon
                // rings keep their coordinate order.
                List<int[]> geometry = entry.getKey() == MvtWriter.GeometryType.POINT
                    ? flattenPoints(entry.getValue()) : entry.getValue();
                layer.feature(null, entry.getKey(), geometry, attributes);
                count++;
            }
        }
        return count;
    }

    /**
     * Collects a hit-field value, decoding the GeoJSON shapes it holds (points,
     * lines and polygons). A value that is no GeoJSON shape is decoded as a bare
     * point: a "lat,lon" or geohash string, or a {@code {lon, lat}} map.
     */
    private void collect(Object value, Map<MvtWriter.GeometryType, List<int[]>> parts, int buffer, double simplify) {
        List<GeoJson.Shape> shapes = GeoJson.read(value);
        if (shapes.isEmpty()) {
            // A bare point (geo_point string or a bare {lon, lat} map) is no
            // GeoJSON shape, so the reader yields nothing for it.
            double[] point = decodePosition(value);
            if (point != null) {
                addPoint(project(point[0], point[1]), parts, buffer);
            }
            return;
        }
        for (GeoJson.Shape shape : shapes) {
            switch (shape.kind()) {
                case POINT -> {
                    for (List<double[]> part : shape.rings()) {
                        for (double[] position : part) {
                            addPoint(project(position[0], position[1]), parts, buffer);
                        }
                    }
                }
                case LINE -> {
                    for (List<double[]> line : shape.rings()) {
                        for (int[] run : TileClip.clipLine(project(line), -buffer, extent + buffer)) {
                            addPath(MvtWriter.GeometryType.LINE_STRING, run, parts, buffer,
                                false, true);
                        }
                    }
                }
                case POLYGON -> {
                    List<int[]> rings = new ArrayList<>(shape.rings().size());
                    for (List<double[]> ring : shape.rings()) {
                        rings.add(project(ring));
                    }
                    if (!overlapsTile(rings, buffer)) {
                        continue;
                    }
                    // Rings are clipped to the buffered tile; a hole clipped away is dropped, an
                    // outer ring clipped away drops the polygon.
                    int[] outer = TileClip.clipRing(rings.get(0), -buffer, extent + buffer);
                    if (outer == null) {
                        continue;
                    }
                    List<int[]> holes = new ArrayList<>();
                    for (int[] hole : rings.subList(1, rings.size())) {
                        int[] clipped = TileClip.clipRing(hole, -buffer, extent + buffer);
                        if (clipped != null) {
                            holes.add(clipped);
                        }
                    }
                    rings = new ArrayList<>(List.of(outer));
                    rings.addAll(holes);
                    if (simplify > 0 && (rings = TileSimplifier.simplifyPolygon(outer, holes, simplify)) == null) {
                        continue;
                    }
                    for (int i = 0; i < rings.size(); i++) {
                        addPath(MvtWriter.GeometryType.POLYGON, rings.get(i), parts, buffer,
                            i == 0, false);
                    }
                }
                default -> {
                }
            }
        }
    }

    private void addPoint(int[] point, Map<MvtWriter.GeometryType, List<int[]>> parts, int buffer) {
        if (!within(point, buffer)) {
            return;
        }
        parts.computeIfAbsent(MvtWriter.GeometryType.POINT, ignored -> new ArrayList<>()).add(point);
    }

    /** Joins a feature's points into one MVT MultiPoint part. */
    private static List<int[]> flattenPoints(List<int[]> points) {
        if (points.size() <= 1) {
            return points;
        }
        int[] coordinates = new int[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            coordinates[2 * i] = points.get(i)[0];
            coordinates[2 * i + 1] = points.get(i)[1];
        }
        return List.of(coordinates);
    }

    /** Adds a path part, dropping degenerate or off-tile ones and winding polygon rings. */
    private void addPath(
        MvtWriter.GeometryType type,
        int[] coordinates,
        Map<MvtWriter.GeometryType, List<int[]>> parts,
        int buffer,
        boolean outerRing,
        boolean requireOnTile
    ) {
        int minVertices = type == MvtWriter.GeometryType.POLYGON ? 6 : 4;
        if (coordinates.length < minVertices) {
            return;
        }
        if (requireOnTile && !overlapsTile(List.of(coordinates), buffer)) {
            return;
        }
        // The MVT spec winds the exterior clockwise and holes counter-clockwise.
        if (type == MvtWriter.GeometryType.POLYGON
            && (signedArea(coordinates) > 0) != outerRing) {
            coordinates = reverse(coordinates);
        }
        parts.computeIfAbsent(type, ignored -> new ArrayList<>()).add(coordinates);
    }

    private int[] project(List<double[]> positions) {
        int[] coordinates = new int[positions.size() * 2];
        for (int i = 0; i < positions.size(); i++) {
            double[] position = positions.get(i);
            int[] point = project(position[0], position[1]);
            coordinates[2 * i] = point[0];
            coordinates[2 * i + 1] = point[1];
        }
        return coordinates;
    }

    /** A bounding-box test against the buffered tile: shape features may span it. */
    private boolean overlapsTile(List<int[]> parts, int buffer) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int[] part : parts) {
            for (int i = 0; i + 1 < part.length; i += 2) {
                minX = Math.min(minX, part[i]);
                maxX = Math.max(maxX, part[i]);
                minY = Math.min(minY, part[i + 1]);
                maxY = Math.max(maxY, part[i + 1]);
            }
        }
        if (minX == Integer.MAX_VALUE) {
            return false;
        }
        return maxX >= -buffer && minX <= extent + buffer
            && maxY >= -buffer && minY <= extent + buffer;
    }

    /**
     * Shoelace signed area of a tile-local ring. Tile y grows downward, so a
     * positive area means a clockwise ring.
     */
    private static double signedArea(int[] coordinates) {
        double area = 0;
        int n = coordinates.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += (double) coordinates[2 * i] * coordinates[2 * j + 1]
                - (double) coordinates[2 * j] * coordinates[2 * i + 1];
        }
        return area;
    }

    private static int[] reverse(int[] coordinates) {
        int n = coordinates.length / 2;
        int[] reversed = new int[coordinates.length];
        for (int i = 0; i < n; i++) {
            reversed[2 * i] = coordinates[2 * (n - 1 - i)];
            reversed[2 * i + 1] = coordinates[2 * (n - 1 - i) + 1];
        }
        return reversed;
    }

    /** Renders a geotile_grid aggregation: tile-unit rectangle + _key and numeric metrics. */
    int renderGrid(
        MvtWriter.Layer layer,
        MultiBucketsAggregation grid,
        List<String> metricNames
    ) {
        int count = 0;
        for (MultiBucketsAggregation.Bucket bucket : grid.getBuckets()) {
            int[] cell = parseGeotileKey(bucket.getKeyAsString());
            if (cell == null) {
                continue;
            }
            int z = cell[0];
            int cx = cell[1];
            int cy = cell[2];
            // Cell bounds at the cell's zoom, projected into this tile.
            double minLon = TileGeometry.longitudeOf(cx, z);
            double maxLon = TileGeometry.longitudeOf(cx + 1d, z);
            double maxLat = TileGeometry.latitudeOf(cy, z);
            double minLat = TileGeometry.latitudeOf(cy + 1d, z);
            int[] a = project(minLon, maxLat);
            int[] b = project(maxLon, minLat);
            // Clockwise exterior winding in tile units (north is up, so tile y
            // grows toward the south): NW, NE, SE, SW.
            int[] ring = new int[] {a[0], a[1], b[0], a[1], b[0], b[1], a[0], b[1], a[0], a[1]};
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("_key", bucket.getKeyAsString());
            attributes.put("_count", bucket.getDocCount());
            for (String metric : metricNames) {
                Aggregation aggregation = bucket.getAggregations().get(metric);
                if (aggregation instanceof NumericMetricsAggregation.SingleValue single) {
                    attributes.put(metric, single.value());
                }
            }
            layer.feature(null, MvtWriter.GeometryType.POLYGON, List.of(ring), attributes);
            count++;
        }
        return count;
    }

    /**
     * Renders the aggregations that produce geometry (a {@link Line} route, a
     * {@link ConvexHull} area) as vector-tile features, one layer per
     * aggregation name. Walks nested buckets so a route under a terms breakdown
     * still renders.
     */
    void renderAggregationGeometry(MvtWriter writer, Aggregations aggregations, int buffer) {
        if (aggregations == null) return;
        Map<String, List<Geometry>> byName = new LinkedHashMap<>();
        collectGeometry(aggregations, null, byName);
        for (Map.Entry<String, List<Geometry>> entry : byName.entrySet()) {
            try (MvtWriter.Layer layer = writer.layer(entry.getKey(), extent)) {
                for (Geometry geometry : entry.getValue()) {
                    int[] coords = projectAll(geometry.coordinates());
                    if (coords.length == 0) {
                        continue;
                    }
                    layer.feature(null, geometry.type(), List.of(coords),
                        geometry.tags());
                }
            }
        }
    }

    private record Geometry(MvtWriter.GeometryType type, double[][] coordinates,
                            Map<String, Object> tags) {}

    private void collectGeometry(
        Aggregations aggregations,
        String bucketKey,
        Map<String, List<Geometry>> byName
    ) {
        for (Aggregation aggregation : aggregations) {
            Map<String, Object> tags = new LinkedHashMap<>();
            if (bucketKey != null) tags.put("_key", bucketKey);
            if (aggregation instanceof Line line) {
                double[][] coords = line.coordinates();
                if (coords.length >= 2) {
                    tags.put("_count", line.totalCount());
                    tags.put("complete", line.isComplete());
                    byName.computeIfAbsent(aggregation.getName(), n -> new ArrayList<>())
                        .add(new Geometry(MvtWriter.GeometryType.LINE_STRING, coords, tags));
                }
            } else if (aggregation instanceof ConvexHull hull) {
                double[][] vertices = hull.vertices();
                if (vertices.length >= 3) {
                    // Close the hull's open vertex list by repeating the first vertex.
                    double[][] ring = new double[vertices.length + 1][];
                    System.arraycopy(vertices, 0, ring, 0, vertices.length);
                    ring[vertices.length] = vertices[0];
                    tags.put("_count", hull.count());
                    tags.put("exact", hull.isExact());
                    byName.computeIfAbsent(aggregation.getName(), n -> new ArrayList<>())
                        .add(new Geometry(MvtWriter.GeometryType.POLYGON, ring, tags));
                }
            } else if (aggregation instanceof MultiBucketsAggregation multi) {
                // A geometry nested under a bucket aggregation is tagged with
                // that bucket's key.
                for (MultiBucketsAggregation.Bucket bucket : multi.getBuckets()) {
                    collectGeometry(bucket.getAggregations(), bucket.getKeyAsString(), byName);
                }
            }
        }
    }

    private int[] projectAll(double[][] lonLats) {
        int[] coords = new int[lonLats.length * 2];
        for (int i = 0; i < lonLats.length; i++) {
            int[] p = project(lonLats[i][0], lonLats[i][1]);
            coords[2 * i] = p[0];
            coords[2 * i + 1] = p[1];
        }
        return coords;
    }

    /** The meta layer: a full-tile polygon carrying the given attributes. */
    void renderMeta(MvtWriter.Layer layer, Map<String, Object> metaAttributes) {
        int[] ring = new int[] {0, 0, extent, 0, extent, extent, 0, extent, 0, 0};
        layer.feature(null, MvtWriter.GeometryType.POLYGON, List.of(ring), metaAttributes);
    }

    /** Decoded position of the hit field's first value, if any. */
    static double[] decodeFieldPosition(SearchHit hit, String field) {
        List<Object> values = valuesOf(hit, field);
        return values.isEmpty() ? null : decodePosition(values.get(0));
    }

    /**
     * Every value of a hit's document field, or an empty list when the field is
     * missing or has no values.
     */
    private static List<Object> valuesOf(SearchHit hit, String field) {
        DocumentField documentField = hit.field(field);
        if (documentField != null && !documentField.getValues().isEmpty()) {
            return documentField.getValues();
        }
        return List.of();
    }

    private static double[] decodePosition(Object value) {
        if (value instanceof String text) {
            int comma = text.indexOf(',');
            if (comma > 0) {
                try {
                    double lat = Double.parseDouble(text.substring(0, comma).trim());
                    double lon = Double.parseDouble(text.substring(comma + 1).trim());
                    return new double[] { lon, lat };
                } catch (NumberFormatException ignored) {
                    // Not a lat,lon pair; try geohash below.
                }
            }
            try {
                return new double[] { Geohash.decodeLongitude(text), Geohash.decodeLatitude(text) };
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        if (value instanceof Map<?, ?> map) {
            Object lon = map.get("lon");
            Object lat = map.get("lat");
            if (lon instanceof Number lonNum && lat instanceof Number latNum) {
                return new double[] { lonNum.doubleValue(), latNum.doubleValue() };
            }
        }
        return null;
    }

    /** Native MVT values: strings, booleans, numbers — everything else stringified. */
    private static Object tagValue(Object value) {
        if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        return String.valueOf(value);
    }

    /** Parses a "zoom/x/y" geotile_grid bucket key. */
    private static int[] parseGeotileKey(String key) {
        String[] parts = key.split("/");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new int[] {
                Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2])
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
