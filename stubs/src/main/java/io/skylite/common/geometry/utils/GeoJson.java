/*
 * Reads a GeoJSON-style map into the geometry model and writes one back. fromMap checks type and
 * coordinates, then builds points, lines and rings through Shapes with the coerce and ignoreZValue
 * flags; toMap walks the geometry with a visitor into ordered maps. Every array read must be
 * non-empty, and every vertex holds two or three numbers.
 */
package io.skylite.common.geometry.utils;

import io.skylite.common.geometry.Circle;
import io.skylite.common.geometry.Ellipse;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.GeometryCollection;
import io.skylite.common.geometry.GeometryVisitor;
import io.skylite.common.geometry.Line;
import io.skylite.common.geometry.LinearRing;
import io.skylite.common.geometry.MultiLine;
import io.skylite.common.geometry.MultiPoint;
import io.skylite.common.geometry.MultiPolygon;
import io.skylite.common.geometry.Point;
import io.skylite.common.geometry.Polygon;
import io.skylite.common.geometry.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the host's GeoJSON reader and writer, over maps. Besides the GeoJSON types it knows
 * {@code envelope} ({@code [[minX, maxY], [maxX, minY]]}), {@code circle} ({@code radius}, a number
 * or a string ending in m or km) and {@code ellipse} ({@code semi_major_axis},
 * {@code semi_minor_axis}, {@code rotation}).
 */
public class GeoJson {
  private final boolean coerce;
  private final boolean ignoreZValue;

  public GeoJson(boolean coerce, boolean ignoreZValue) {
    this.coerce = coerce;
    this.ignoreZValue = ignoreZValue;
  }

  public Geometry fromMap(Map<?, ?> map) {
    if (!(map.get("type") instanceof String type)) {
      throw new IllegalArgumentException("shape type not included");
    }
    if (type.equalsIgnoreCase("GeometryCollection")) {
      return new GeometryCollection<>(
          list(map.get("geometries"), g -> fromMap((Map<?, ?>) g), "geometries"));
    }
    Object c = map.get("coordinates");
    if (c == null) {
      throw new IllegalArgumentException("coordinates not included");
    }
    return switch (type.toLowerCase(Locale.ROOT)) {
      case "point" -> Shapes.point(vertex(c), ignoreZValue);
      case "linestring" -> Shapes.line(list(c, this::vertex, "coordinates"), ignoreZValue);
      case "polygon" -> polygon(c);
      case "multipoint" ->
          new MultiPoint(list(c, p -> Shapes.point(vertex(p), ignoreZValue), "coordinates"));
      case "multilinestring" -> new MultiLine(list(c,
          l -> Shapes.line(list(l, this::vertex, "coordinates"), ignoreZValue), "coordinates"));
      case "multipolygon" -> new MultiPolygon(list(c, this::polygon, "coordinates"));
      // The first corner gives minX and maxY, the second maxX and minY; any further corners are
      // ignored.
      case "envelope" -> {
        List<double[]> corners = list(c, this::vertex, "coordinates");
        yield new Rectangle(corners.get(0)[0], corners.get(1)[0], corners.get(0)[1],
            corners.get(1)[1]);
      }
      case "circle" -> new Circle(vertex(c)[0], vertex(c)[1], radius(map.get("radius")));
      case "ellipse" -> new Ellipse(vertex(c)[0], vertex(c)[1], number(map.get("semi_major_axis")),
          number(map.get("semi_minor_axis")),
          map.containsKey("rotation") ? number(map.get("rotation")) : 0);
      default -> throw new IllegalArgumentException("unknown shape type [" + type + "]");
    };
  }

  private Polygon polygon(Object rings) {
    List<LinearRing> all =
        list(rings, r -> Shapes.ring(list(r, this::vertex, "coordinates"), coerce, ignoreZValue),
            "coordinates");
    return new Polygon(all.get(0), all.subList(1, all.size()));
  }

  private double[] vertex(Object value) {
    List<Double> numbers = list(value, GeoJson::number, "coordinates");
    if (numbers.size() < 2 || numbers.size() > 3) {
      throw new IllegalArgumentException("a point needs 2 or 3 numbers, found " + numbers);
    }
    return numbers.stream().mapToDouble(Double::doubleValue).toArray();
  }

  private static <T> List<T> list(Object value, Function<Object, T> item, String name) {
    if (!(value instanceof List<?> values) || values.isEmpty()) {
      throw new IllegalArgumentException("[" + name + "] must be a non-empty array, but was ["
          + value + "]");
    }
    List<T> out = new ArrayList<>(values.size());
    for (Object v : values) {
      out.add(item.apply(v));
    }
    return out;
  }

  private static double number(Object value) {
    if (value instanceof Number n) {
      return n.doubleValue();
    }
    throw new IllegalArgumentException("expected a number but found [" + value + "]");
  }

  /**
   * "2km" gives 2000, while "15m" and "15" both give 15; a number is taken as it is.
   */
  private static double radius(Object value) {
    if (value instanceof String s) {
      s = s.trim().toLowerCase(Locale.ROOT);
      return s.endsWith("km") ? 1000 * Double.parseDouble(s.substring(0, s.length() - 2))
          : Double.parseDouble(s.endsWith("m") ? s.substring(0, s.length() - 1) : s);
    }
    return number(value);
  }

  /** The GeoJSON map of a geometry; keys in order type, coordinates (or geometries). */
  public static Map<String, Object> toMap(Geometry geometry) {
    return geometry.visit(new GeometryVisitor<Map<String, Object>, RuntimeException>() {
      @Override
      public Map<String, Object> visit(Circle c) {
        Map<String, Object> map = shape("circle", List.of(c.getX(), c.getY()));
        map.put("radius", Shapes.number(c.getRadiusMeters()) + "m");
        return map;
      }

      @Override
      public Map<String, Object> visit(Ellipse e) {
        Map<String, Object> map = shape("ellipse", List.of(e.getX(), e.getY()));
        map.put("semi_major_axis", e.getSemiMajorAxisMeters());
        map.put("semi_minor_axis", e.getSemiMinorAxisMeters());
        map.put("rotation", e.getRotation());
        return map;
      }

      @Override
      public Map<String, Object> visit(GeometryCollection<?> collection) {
        List<Object> geometries = new ArrayList<>();
        collection.forEach(g -> geometries.add(toMap(g)));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", "GeometryCollection");
        map.put("geometries", geometries);
        return map;
      }

      @Override
      public Map<String, Object> visit(Line line) {
        return shape("LineString", coordinates(line));
      }

      // A ring is written as a LineString, so reading the map back yields a plain line, not a
      // ring.
      @Override
      public Map<String, Object> visit(LinearRing ring) {
        return shape("LineString", coordinates(ring));
      }

      @Override
      public Map<String, Object> visit(MultiLine multiLine) {
        return shape("MultiLineString", parts(multiLine, GeoJson::coordinates));
      }

      @Override
      public Map<String, Object> visit(MultiPoint multiPoint) {
        return shape("MultiPoint", parts(multiPoint, GeoJson::coordinates));
      }

      @Override
      public Map<String, Object> visit(MultiPolygon multiPolygon) {
        return shape("MultiPolygon", parts(multiPolygon, GeoJson::coordinates));
      }

      @Override
      public Map<String, Object> visit(Point point) {
        return shape("Point", coordinates(point));
      }

      @Override
      public Map<String, Object> visit(Polygon polygon) {
        return shape("Polygon", coordinates(polygon));
      }

      @Override
      public Map<String, Object> visit(Rectangle r) {
        return shape("envelope",
            List.of(List.of(r.getMinX(), r.getMaxY()), List.of(r.getMaxX(), r.getMinY())));
      }
    });
  }

  private static Map<String, Object> shape(String type, List<?> coordinates) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("type", type);
    map.put("coordinates", coordinates);
    return map;
  }

  private static <G extends Geometry> List<Object> parts(
      GeometryCollection<G> parts, Function<G, Object> part) {
    List<Object> out = new ArrayList<>(parts.size());
    parts.forEach(p -> out.add(part.apply(p)));
    return out;
  }

  private static List<Double> coordinates(Point p) {
    return p.hasZ() ? List.of(p.getX(), p.getY(), p.getZ()) : List.of(p.getX(), p.getY());
  }

  private static List<Object> coordinates(Line line) {
    List<Object> out = new ArrayList<>(line.length());
    for (int i = 0; i < line.length(); i++) {
      out.add(line.hasZ() ? List.of(line.getX()[i], line.getY()[i], line.getZ()[i])
          : List.of(line.getX()[i], line.getY()[i]));
    }
    return out;
  }

  private static List<Object> coordinates(Polygon polygon) {
    List<Object> rings = new ArrayList<>();
    rings.add(coordinates(polygon.getPolygon()));
    for (int i = 0; i < polygon.getNumberOfHoles(); i++) {
      rings.add(coordinates(polygon.getHole(i)));
    }
    return rings;
  }
}
