package io.obronor.geo.mvt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The subset of GeoJSON a fetch stage can find in document source.
 *
 * <p>Points, lines, polygons, their multi forms, envelopes and geometry
 * collections are read; any other shape type is skipped.
 */
final class GeoJson {

    private GeoJson() {}

    /** The three geometry families a tile can draw. */
    enum Kind {
        POINT,
        LINE,
        POLYGON
    }

    /**
     * One drawable shape.
     *
     * @param rings polygon rings (outer first), or the coordinate runs of a
     *     point or line
     */
    record Shape(Kind kind, List<List<double[]>> rings) {}

    /**
     * Every drawable shape in one parsed GeoJSON value.
     *
     * <p>A geometry collection is flattened into its parts. A shape that holds
     * no usable coordinates is dropped rather than reported as an error: one
     * malformed feature should cost a feature, not the tile.
     */
    static List<Shape> read(Object value) {
        List<Shape> shapes = new ArrayList<>(1);
        append(value, shapes);
        return shapes;
    }

    private static void append(Object value, List<Shape> shapes) {
        if (!(value instanceof Map<?, ?> map)) {
            return;
        }
        if (!(map.get("type") instanceof String type)) {
            return;
        }
        Object coordinates = map.get("coordinates");

        switch (type.toLowerCase(Locale.ROOT)) {
            case "point" -> {
                double[] position = position(coordinates);
                if (position != null) {
                    shapes.add(new Shape(Kind.POINT, List.of(List.of(position))));
                }
            }
            case "multipoint" -> {
                List<double[]> positions = positions(coordinates);
                if (positions.isEmpty() == false) {
                    shapes.add(new Shape(Kind.POINT, List.of(positions)));
                }
            }
            case "linestring" -> {
                List<double[]> line = positions(coordinates);
                if (line.size() >= 2) {
                    shapes.add(new Shape(Kind.LINE, List.of(line)));
                }
            }
            case "multilinestring" -> {
                List<List<double[]>> lines = new ArrayList<>();
                for (Object part : elements(coordinates)) {
                    List<double[]> line = positions(part);
                    if (line.size() >= 2) {
                        lines.add(line);
                    }
                }
                if (lines.isEmpty() == false) {
                    shapes.add(new Shape(Kind.LINE, lines));
                }
            }
            case "polygon" -> {
                List<List<double[]>> rings = rings(coordinates);
                if (rings.isEmpty() == false) {
                    shapes.add(new Shape(Kind.POLYGON, rings));
                }
            }
            case "multipolygon" -> {
                for (Object part : elements(coordinates)) {
                    List<List<double[]>> rings = rings(part);
                    if (rings.isEmpty() == false) {
                        shapes.add(new Shape(Kind.POLYGON, rings));
                    }
                }
            }
            case "envelope" -> {
                // The two corners are already a west-north, east-south pair, so
                // the box is written out rather than recovered by sorting them.
                List<double[]> corners = positions(coordinates);
                if (corners.size() == 2) {
                    double[] northWest = corners.get(0);
                    double[] southEast = corners.get(1);
                    shapes.add(
                        new Shape(
                            Kind.POLYGON,
                            List.of(
                                List.of(
                                    new double[] { northWest[0], northWest[1] },
                                    new double[] { southEast[0], northWest[1] },
                                    new double[] { southEast[0], southEast[1] },
                                    new double[] { northWest[0], southEast[1] }
                                )
                            )
                        )
                    );
                }
            }
            case "geometrycollection" -> {
                for (Object part : elements(map.get("geometries"))) {
                    append(part, shapes);
                }
            }
            default -> {
                // Unknown shape kinds are skipped, not fatal.
            }
        }
    }

    private static List<List<double[]>> rings(Object coordinates) {
        List<List<double[]>> rings = new ArrayList<>();
        for (Object each : elements(coordinates)) {
            List<double[]> ring = positions(each);
            if (ring.size() >= 3) {
                rings.add(ring);
            }
        }
        return rings;
    }

    private static List<double[]> positions(Object coordinates) {
        List<double[]> positions = new ArrayList<>();
        for (Object each : elements(coordinates)) {
            double[] position = position(each);
            if (position == null) {
                // A single unreadable position corrupts its whole ring: every
                // vertex after it is joined to the wrong neighbour, which draws
                // a false edge across the polygon.
                return List.of();
            }
            positions.add(position);
        }
        return positions;
    }

    static double[] position(Object value) {
        if (value instanceof List<?> pair && pair.size() >= 2 && pair.get(0) instanceof Number x && pair.get(1) instanceof Number y) {
            return new double[] { x.doubleValue(), y.doubleValue() };
        }
        return null;
    }

    private static List<?> elements(Object value) {
        return value instanceof List<?> list ? list : List.of();
    }
}
