/*
 * Writes geometries as WKT through a visitor that appends to one shared builder, and reads WKT
 * with a recursive-descent Reader whose position only moves forward; fromWKT then rejects any text
 * left after the geometry. The coerce flag closes open polygon rings, and with ignoreZValue false
 * any third coordinate throws; INSTANCE sets both flags. Only the four collection types have an
 * EMPTY form: the writer replaces the trailing space with " EMPTY", and the reader accepts EMPTY
 * for just those types.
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
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the host's Well-Known Text reader and writer. Besides the OGC types it knows
 * {@code BBOX (minX, maxX, maxY, minY)}, {@code CIRCLE (x y radius)} and
 * {@code ELLIPSE (x y semiMajor semiMinor rotation)}.
 */
public class WellKnownText {
  public static final WellKnownText INSTANCE = new WellKnownText(true, true);

  private final boolean coerce;
  private final boolean ignoreZValue;

  public WellKnownText(boolean coerce, boolean ignoreZValue) {
    this.coerce = coerce;
    this.ignoreZValue = ignoreZValue;
  }

  public String toWKT(Geometry geometry) {
    StringBuilder sb = new StringBuilder();
    write(geometry, sb);
    return sb.toString();
  }

  public Geometry fromWKT(String wkt) {
    Reader reader = new Reader(wkt);
    Geometry geometry = reader.geometry();
    if (reader.skip() < wkt.length()) {
      throw new IllegalArgumentException("expected end of WKT but found [" + wkt.substring(
          reader.pos) + "]");
    }
    return geometry;
  }

  private static void write(Geometry geometry, StringBuilder sb) {
    sb.append(geometry.type().wktName()).append(' ');
    geometry.visit(new GeometryVisitor<Void, RuntimeException>() {
      @Override
      public Void visit(Circle c) {
        sb.append('(').append(join(c.getX(), c.getY(), c.getRadiusMeters())).append(')');
        return null;
      }

      @Override
      public Void visit(Ellipse e) {
        sb.append('(').append(join(e.getX(), e.getY(), e.getSemiMajorAxisMeters(),
            e.getSemiMinorAxisMeters(), e.getRotation())).append(')');
        return null;
      }

      @Override
      public Void visit(GeometryCollection<?> collection) {
        return list(collection, g -> write(g, sb));
      }

      @Override
      public Void visit(Line line) {
        sequence(line, sb);
        return null;
      }

      @Override
      public Void visit(LinearRing ring) {
        sequence(ring, sb);
        return null;
      }

      @Override
      public Void visit(MultiLine multiLine) {
        return list(multiLine, l -> sequence(l, sb));
      }

      @Override
      public Void visit(MultiPoint multiPoint) {
        return list(multiPoint, p -> sb.append(coordinate(p)));
      }

      @Override
      public Void visit(MultiPolygon multiPolygon) {
        return list(multiPolygon, this::visit);
      }

      @Override
      public Void visit(Point p) {
        sb.append('(').append(coordinate(p)).append(')');
        return null;
      }

      @Override
      public Void visit(Polygon polygon) {
        sb.append('(');
        sequence(polygon.getPolygon(), sb);
        for (int i = 0; i < polygon.getNumberOfHoles(); i++) {
          sequence(polygon.getHole(i), sb.append(", "));
        }
        sb.append(')');
        return null;
      }

      @Override
      public Void visit(Rectangle r) {
        sb.append('(').append(Shapes.number(r.getMinX())).append(", ")
            .append(Shapes.number(r.getMaxX())).append(", ").append(Shapes.number(r.getMaxY()))
            .append(", ").append(Shapes.number(r.getMinY())).append(')');
        return null;
      }

      private <G extends Geometry> Void list(
          GeometryCollection<G> parts, java.util.function.Consumer<G> part) {
        if (parts.size() == 0) {
          sb.setLength(sb.length() - 1);
          sb.append(" EMPTY");
          return null;
        }
        sb.append('(');
        for (int i = 0; i < parts.size(); i++) {
          if (i > 0) {
            sb.append(", ");
          }
          part.accept(parts.get(i));
        }
        sb.append(')');
        return null;
      }
    });
  }

  private static String coordinate(Point p) {
    return p.hasZ() ? join(p.getX(), p.getY(), p.getZ()) : join(p.getX(), p.getY());
  }

  private static String join(double... values) {
    StringBuilder sb = new StringBuilder();
    for (double v : values) {
      sb.append(sb.isEmpty() ? "" : " ").append(Shapes.number(v));
    }
    return sb.toString();
  }

  private static void sequence(Line line, StringBuilder sb) {
    sb.append('(');
    for (int i = 0; i < line.length(); i++) {
      sb.append(i > 0 ? ", " : "").append(line.hasZ()
          ? join(line.getX()[i], line.getY()[i], line.getZ()[i])
          : join(line.getX()[i], line.getY()[i]));
    }
    sb.append(')');
  }

  /** A recursive-descent reader over one WKT string. */
  private final class Reader {
    private final String s;
    private int pos;

    Reader(String s) {
      this.s = s;
    }

    Geometry geometry() {
      String type = word();
      if (peekWord().equals("EMPTY")) {
        word();
        return switch (type) {
          case "GEOMETRYCOLLECTION" -> new GeometryCollection<>(List.of());
          case "MULTIPOINT" -> new MultiPoint(List.of());
          case "MULTILINESTRING" -> new MultiLine(List.of());
          case "MULTIPOLYGON" -> new MultiPolygon(List.of());
          default -> throw new IllegalArgumentException("an empty [" + type + "] is not supported");
        };
      }
      expect('(');
      Geometry geometry = switch (type) {
        case "POINT" -> Shapes.point(vertex(), ignoreZValue);
        case "LINESTRING" -> Shapes.line(vertices(), ignoreZValue);
        case "POLYGON" -> polygon();
        case "MULTIPOINT" -> {
          List<Point> points = new ArrayList<>();
          do {
            boolean wrapped = accept('(');
            points.add(Shapes.point(vertex(), ignoreZValue));
            if (wrapped) {
              expect(')');
            }
          } while (accept(','));
          yield new MultiPoint(points);
        }
        case "MULTILINESTRING" -> {
          List<Line> lines = new ArrayList<>();
          do {
            expect('(');
            lines.add(Shapes.line(vertices(), ignoreZValue));
            expect(')');
          } while (accept(','));
          yield new MultiLine(lines);
        }
        case "MULTIPOLYGON" -> {
          List<Polygon> polygons = new ArrayList<>();
          do {
            expect('(');
            polygons.add(polygon());
            expect(')');
          } while (accept(','));
          yield new MultiPolygon(polygons);
        }
        case "GEOMETRYCOLLECTION" -> {
          List<Geometry> parts = new ArrayList<>();
          do {
            parts.add(geometry());
          } while (accept(','));
          yield new GeometryCollection<>(parts);
        }
        case "BBOX" -> {
          double minX = number();
          expect(',');
          double maxX = number();
          expect(',');
          double maxY = number();
          expect(',');
          yield new Rectangle(minX, maxX, maxY, number());
        }
        case "CIRCLE" -> new Circle(number(), number(), number());
        case "ELLIPSE" -> new Ellipse(number(), number(), number(), number(), number());
        default -> throw new IllegalArgumentException("unknown geometry type: " + type);
      };
      expect(')');
      return geometry;
    }

    /** The rings after a polygon's opening parenthesis, up to its closing one. */
    private Polygon polygon() {
      List<LinearRing> rings = new ArrayList<>();
      do {
        expect('(');
        rings.add(Shapes.ring(vertices(), coerce, ignoreZValue));
        expect(')');
      } while (accept(','));
      return new Polygon(rings.get(0), rings.subList(1, rings.size()));
    }

    /** The vertices after an opening parenthesis, up to the closing one. */
    private List<double[]> vertices() {
      List<double[]> points = new ArrayList<>();
      do {
        points.add(vertex());
      } while (accept(','));
      return points;
    }

    private double[] vertex() {
      double x = number();
      double y = number();
      char next = skip() < s.length() ? s.charAt(pos) : ')';
      return next == ',' || next == ')' ? new double[] {x, y} : new double[] {x, y, number()};
    }

    private double number() {
      int start = skip();
      while (pos < s.length() && "+-.0123456789eE".indexOf(s.charAt(pos)) >= 0) {
        pos++;
      }
      try {
        return Double.parseDouble(s.substring(start, pos));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("expected a number but found [" + s.substring(start)
            + "]", e);
      }
    }

    private String word() {
      int start = skip();
      while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
        pos++;
      }
      if (start == pos) {
        throw new IllegalArgumentException("expected a word but found [" + s.substring(start)
            + "]");
      }
      return s.substring(start, pos).toUpperCase(Locale.ROOT);
    }

    private String peekWord() {
      int start = pos;
      try {
        return word();
      } catch (IllegalArgumentException e) {
        return "";
      } finally {
        pos = start;
      }
    }

    private boolean accept(char c) {
      if (skip() < s.length() && s.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!accept(c)) {
        throw new IllegalArgumentException("expected [" + c + "] but found [" + s.substring(pos)
            + "]");
      }
    }

    /** Skips white space; returns the new position. */
    private int skip() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
      return pos;
    }
  }
}
