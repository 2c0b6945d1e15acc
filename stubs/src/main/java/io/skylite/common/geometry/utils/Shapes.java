package io.skylite.common.geometry.utils;

import io.skylite.common.geometry.Line;
import io.skylite.common.geometry.LinearRing;
import io.skylite.common.geometry.Point;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helpers shared by the WKT and GeoJSON readers and writers: builds points, lines and
 * rings from {x, y[, z]} vertices, and writes numbers.
 */
final class Shapes {
  private Shapes() {}

  static Point point(double[] p, boolean ignoreZValue) {
    return p.length > 2 && checkZ(ignoreZValue)
        ? new Point(p[0], p[1], p[2])
        : new Point(p[0], p[1]);
  }

  static Line line(List<double[]> points, boolean ignoreZValue) {
    double[][] xyz = arrays(points, ignoreZValue);
    return new Line(xyz[0], xyz[1], xyz[2]);
  }

  /** A ring; with coerce, an open ring is closed by repeating its first vertex. */
  static LinearRing ring(List<double[]> points, boolean coerce, boolean ignoreZValue) {
    double[] first = points.get(0);
    double[] last = points.get(points.size() - 1);
    if (coerce && points.size() > 2 && (first[0] != last[0] || first[1] != last[1])) {
      points = new ArrayList<>(points);
      points.add(first);
    }
    double[][] xyz = arrays(points, ignoreZValue);
    return new LinearRing(xyz[0], xyz[1], xyz[2]);
  }

  private static double[][] arrays(List<double[]> points, boolean ignoreZValue) {
    int n = points.size();
    boolean hasZ = points.get(0).length > 2 && checkZ(ignoreZValue);
    double[][] xyz = {new double[n], new double[n], hasZ ? new double[n] : null};
    for (int i = 0; i < n; i++) {
      double[] p = points.get(i);
      if (p.length != points.get(0).length) {
        throw new IllegalArgumentException("all points must have the same number of dimensions");
      }
      xyz[0][i] = p[0];
      xyz[1][i] = p[1];
      if (hasZ) {
        xyz[2][i] = p[2];
      }
    }
    return xyz;
  }

  private static boolean checkZ(boolean ignoreZValue) {
    if (!ignoreZValue) {
      throw new IllegalArgumentException("found Z value, but [ignore_z_value] is false");
    }
    return true;
  }

  /** A number as WKT writes it: Java's shortest form, without an exponent. */
  static String number(double v) {
    String s = Double.toString(v);
    if (s.indexOf('E') < 0) {
      return s;
    }
    s = new BigDecimal(s).stripTrailingZeros().toPlainString();
    return s.indexOf('.') < 0 ? s + ".0" : s;
  }
}
