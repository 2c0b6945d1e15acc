package io.skylite.core.geo;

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
import java.util.Arrays;
import java.util.List;
import org.apache.lucene.document.LatLonShape;
import org.apache.lucene.geo.LatLonGeometry;
import org.apache.lucene.index.IndexableField;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

/**
 * Stand-in for the host's geo_shape indexer: turns a geometry (x = lon, y = lat) into Lucene
 * {@link LatLonShape} fields. Longitudes are unwrapped along each line and ring, so an edge longer
 * than 180 degrees crosses the dateline; a shape that then leaves [-180, 180] is cut at the
 * dateline (with JTS) and each piece is shifted back. Circles and ellipses are indexed as
 * polygons. Every failure is an {@link IllegalArgumentException}, e.g. a polygon that Lucene's
 * tessellator refuses.
 */
public class GeoShapeIndexer {
  /** Sides of the polygons that stand for circles and ellipses. */
  static final int SIDES = 64;

  private static final GeometryFactory JTS = new GeometryFactory();

  private final String fieldName;

  /**
   * The orientation flag is ignored in this stub; only the field name is kept.
   */
  public GeoShapeIndexer(boolean orientation, String fieldName) {
    this.fieldName = fieldName;
  }

  public List<IndexableField> indexShape(Geometry geometry) {
    List<IndexableField> fields = new ArrayList<>();
    for (LatLonGeometry g : latLonGeometries(geometry)) {
      if (g instanceof org.apache.lucene.geo.Point p) {
        fields.addAll(Arrays.asList(
            LatLonShape.createIndexableFields(fieldName, p.getLat(), p.getLon())));
      } else if (g instanceof org.apache.lucene.geo.Line line) {
        fields.addAll(Arrays.asList(LatLonShape.createIndexableFields(fieldName, line)));
      } else {
        fields.addAll(Arrays.asList(LatLonShape.createIndexableFields(
            fieldName, (org.apache.lucene.geo.Polygon) g, true)));
      }
    }
    return fields;
  }

  /** Lucene's points, lines and polygons of a shape, cut at the dateline where it crosses it. */
  public static List<LatLonGeometry> latLonGeometries(Geometry geometry) {
    List<LatLonGeometry> out = new ArrayList<>();
    geometry.visit(new GeometryVisitor<Void, RuntimeException>() {
      @Override
      public Void visit(Circle c) {
        return CircleUtils.ellipseToRegularGeoShapePolygon(
            new Ellipse(c.getX(), c.getY(), c.getRadiusMeters(), c.getRadiusMeters(), 0), SIDES)
            .visit(this);
      }

      @Override
      public Void visit(Ellipse e) {
        return CircleUtils.ellipseToRegularGeoShapePolygon(e, SIDES).visit(this);
      }

      @Override
      public Void visit(GeometryCollection<?> collection) {
        for (Geometry g : collection) {
          g.visit(this);
        }
        return null;
      }

      @Override
      public Void visit(Line line) {
        double[] lons = unwrap(line.getX(), normalize(line.getX()[0]));
        if (inRange(lons)) {
          out.add(new org.apache.lucene.geo.Line(line.getY(), lons));
        } else {
          cut(JTS.createLineString(coordinates(lons, line.getY())));
        }
        return null;
      }

      @Override
      public Void visit(LinearRing ring) {
        return visit((Line) ring);
      }

      @Override
      public Void visit(MultiLine multiLine) {
        return visit((GeometryCollection<?>) multiLine);
      }

      @Override
      public Void visit(MultiPoint multiPoint) {
        return visit((GeometryCollection<?>) multiPoint);
      }

      @Override
      public Void visit(MultiPolygon multiPolygon) {
        return visit((GeometryCollection<?>) multiPolygon);
      }

      @Override
      public Void visit(Point p) {
        out.add(new org.apache.lucene.geo.Point(p.getY(), normalize(p.getX())));
        return null;
      }

      @Override
      public Void visit(Polygon polygon) {
        LinearRing shell = polygon.getPolygon();
        double[] lons = unwrap(shell.getX(), normalize(shell.getX()[0]));
        boolean inRange = inRange(lons);
        double[][] holes = new double[polygon.getNumberOfHoles()][];
        for (int i = 0; i < holes.length; i++) {
          holes[i] = unwrap(polygon.getHole(i).getX(), lons[0]);
          inRange &= inRange(holes[i]);
        }
        if (inRange) {
          org.apache.lucene.geo.Polygon[] luceneHoles =
              new org.apache.lucene.geo.Polygon[holes.length];
          for (int i = 0; i < holes.length; i++) {
            luceneHoles[i] = new org.apache.lucene.geo.Polygon(polygon.getHole(i).getY(), holes[i]);
          }
          out.add(new org.apache.lucene.geo.Polygon(shell.getY(), lons, luceneHoles));
        } else {
          org.locationtech.jts.geom.LinearRing[] jtsHoles =
              new org.locationtech.jts.geom.LinearRing[holes.length];
          for (int i = 0; i < holes.length; i++) {
            jtsHoles[i] = JTS.createLinearRing(coordinates(holes[i], polygon.getHole(i).getY()));
          }
          cut(JTS.createPolygon(JTS.createLinearRing(coordinates(lons, shell.getY())), jtsHoles));
        }
        return null;
      }

      @Override
      public Void visit(Rectangle r) {
        if (r.getMinX() > r.getMaxX()) {
          box(r.getMinX(), 180, r);
          box(-180, r.getMaxX(), r);
        } else {
          box(r.getMinX(), r.getMaxX(), r);
        }
        return null;
      }

      private void box(double west, double east, Rectangle r) {
        double[] lats = {r.getMinY(), r.getMinY(), r.getMaxY(), r.getMaxY(), r.getMinY()};
        out.add(new org.apache.lucene.geo.Polygon(lats, new double[] {west, east, east, west, west}));
      }

      /** Cuts a shape at the dateline, shifts each piece into [-180, 180] and indexes it. */
      private void cut(org.locationtech.jts.geom.Geometry shape) {
        Envelope env = shape.getEnvelopeInternal();
        for (long k = Math.round(Math.floor((env.getMinX() + 180) / 360));
            k <= Math.floor((env.getMaxX() + 180) / 360); k++) {
          double shift = 360d * k;
          org.locationtech.jts.geom.Geometry band = JTS.toGeometry(
              new Envelope(shift - 180, shift + 180, env.getMinY(), env.getMaxY()));
          org.locationtech.jts.geom.Geometry part;
          try {
            part = shape.intersection(band);
          } catch (RuntimeException e) {
            throw new IllegalArgumentException("cannot cut the shape at the dateline", e);
          }
          for (int i = 0; i < part.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Geometry piece = part.getGeometryN(i);
            if (piece instanceof org.locationtech.jts.geom.Polygon p) {
              org.apache.lucene.geo.Polygon[] holes =
                  new org.apache.lucene.geo.Polygon[p.getNumInteriorRing()];
              for (int h = 0; h < holes.length; h++) {
                holes[h] = lucenePolygon(p.getInteriorRingN(h), shift);
              }
              org.apache.lucene.geo.Polygon shell = lucenePolygon(p.getExteriorRing(), shift);
              out.add(new org.apache.lucene.geo.Polygon(
                  shell.getPolyLats(), shell.getPolyLons(), holes));
            } else if (piece instanceof LineString l) {
              double[][] latLon = latLon(l, shift);
              out.add(new org.apache.lucene.geo.Line(latLon[0], latLon[1]));
            }
          }
        }
      }
    });
    return out;
  }

  private static org.apache.lucene.geo.Polygon lucenePolygon(LineString ring, double shift) {
    double[][] latLon = latLon(ring, shift);
    return new org.apache.lucene.geo.Polygon(latLon[0], latLon[1]);
  }

  private static double[][] latLon(LineString l, double shift) {
    Coordinate[] cs = l.getCoordinates();
    double[][] latLon = new double[2][cs.length];
    for (int i = 0; i < cs.length; i++) {
      latLon[0][i] = cs[i].y;
      latLon[1][i] = cs[i].x - shift;
    }
    return latLon;
  }

  private static Coordinate[] coordinates(double[] x, double[] y) {
    Coordinate[] cs = new Coordinate[x.length];
    for (int i = 0; i < x.length; i++) {
      cs[i] = new Coordinate(x[i], y[i]);
    }
    return cs;
  }

  /** A longitude moved into [-180, 180] when it lies outside. */
  private static double normalize(double lon) {
    return lon < -180 || lon > 180 ? Math.IEEEremainder(lon, 360) : lon;
  }

  /** Longitudes made continuous from {@code start}: each within 180 degrees of the previous. */
  private static double[] unwrap(double[] lons, double start) {
    double[] out = new double[lons.length];
    double previous = start;
    for (int i = 0; i < lons.length; i++) {
      previous = out[i] = lons[i] + 360 * Math.rint((previous - lons[i]) / 360);
    }
    return out;
  }

  private static boolean inRange(double[] lons) {
    for (double lon : lons) {
      if (lon < -180 || lon > 180) {
        return false;
      }
    }
    return true;
  }
}
