package io.skylite.core.geo;

import io.skylite.common.geometry.Ellipse;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.LinearRing;
import io.skylite.common.geometry.Polygon;

/**
 * Stand-in for the host's circle and ellipse helpers: regular polygons that approximate an
 * ellipse, on the sphere (axes in metres) or in the plane (axes in coordinate units).
 */
public final class CircleUtils {
  /** Mean Earth radius in metres. */
  static final double EARTH_RADIUS_M = 6_371_008.7714;

  private static final int MIN_SIDES = 4;
  private static final int MAX_SIDES = 1000;

  private CircleUtils() {}

  /**
   * Enough sides that no chord strays more than {@code errorDistance} from the ellipse: the
   * chord error of n sides on a circle of radius r is r (1 - cos(pi / n)), taken at the semi-major
   * axis.
   */
  public static int ellipseToPolygonNumSides(
      double semiMajorM, double semiMinorM, double errorDistance) {
    double r = Math.max(semiMajorM, semiMinorM);
    if (errorDistance >= r) {
      return MIN_SIDES;
    }
    double sides = Math.ceil(Math.PI / Math.acos(1 - errorDistance / r));
    return (int) Math.max(MIN_SIDES, Math.min(MAX_SIDES, sides));
  }

  /** A closed polygon on the sphere, longitudes in [-180, 180]. */
  public static Geometry ellipseToRegularGeoShapePolygon(Ellipse ellipse, int sides) {
    double lat0 = Math.toRadians(ellipse.getY());
    double lon0 = Math.toRadians(ellipse.getX());
    return polygon(ellipse, sides, (east, north, out) -> {
      double d = Math.hypot(east, north) / EARTH_RADIUS_M;
      double bearing = Math.atan2(east, north);
      double lat = Math.asin(Math.sin(lat0) * Math.cos(d)
          + Math.cos(lat0) * Math.sin(d) * Math.cos(bearing));
      double lon = lon0 + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat0),
          Math.cos(d) - Math.sin(lat0) * Math.sin(lat));
      out[0] = Math.toDegrees(Math.IEEEremainder(lon, 2 * Math.PI));
      out[1] = Math.toDegrees(lat);
    });
  }

  /** A closed polygon in the plane. */
  public static Geometry createRegularEllipsePolygon(Ellipse ellipse, int sides) {
    return polygon(ellipse, sides, (east, north, out) -> {
      out[0] = ellipse.getX() + east;
      out[1] = ellipse.getY() + north;
    });
  }

  private interface Placer {
    void place(double east, double north, double[] out);
  }

  /** Vertices counter-clockwise, placed from their offsets along the rotated axes. */
  private static Polygon polygon(Ellipse ellipse, int sides, Placer placer) {
    double rotation = Math.toRadians(ellipse.getRotation());
    double[] x = new double[sides + 1];
    double[] y = new double[sides + 1];
    double[] out = new double[2];
    for (int i = 0; i < sides; i++) {
      double t = 2 * Math.PI * i / sides;
      double major = ellipse.getSemiMajorAxisMeters() * Math.cos(t);
      double minor = ellipse.getSemiMinorAxisMeters() * Math.sin(t);
      placer.place(major * Math.cos(rotation) - minor * Math.sin(rotation),
          major * Math.sin(rotation) + minor * Math.cos(rotation), out);
      x[i] = out[0];
      y[i] = out[1];
    }
    x[sides] = x[0];
    y[sides] = y[0];
    return new Polygon(new LinearRing(x, y));
  }
}
