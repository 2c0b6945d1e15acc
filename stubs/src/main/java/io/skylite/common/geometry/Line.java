/*
 * Needs arrays of equal length and at least two points, and keeps the caller's arrays without
 * copying.
 */
package io.skylite.common.geometry;

/** Stand-in for the host's line string: parallel x (lon), y (lat) and optional z arrays. */
public class Line implements Geometry {
  private final double[] x;
  private final double[] y;
  private final double[] z;

  public Line(double[] x, double[] y) {
    this(x, y, null);
  }

  public Line(double[] x, double[] y, double[] z) {
    if (x.length != y.length || (z != null && z.length != x.length)) {
      throw new IllegalArgumentException("x, y and z must have the same length");
    }
    if (x.length < 2) {
      throw new IllegalArgumentException("at least two points are needed, found " + x.length);
    }
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public int length() {
    return x.length;
  }

  public double[] getX() {
    return x;
  }

  public double[] getY() {
    return y;
  }

  public double[] getZ() {
    return z;
  }

  public boolean hasZ() {
    return z != null;
  }

  @Override
  public ShapeType type() {
    return ShapeType.LINESTRING;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
