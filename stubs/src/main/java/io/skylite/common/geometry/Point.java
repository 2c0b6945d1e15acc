package io.skylite.common.geometry;

/** Stand-in for the host's point: x (lon), y (lat) and an optional z (NaN when absent). */
public class Point implements Geometry {
  private final double x;
  private final double y;
  private final double z;

  public Point(double x, double y) {
    this(x, y, Double.NaN);
  }

  public Point(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public boolean hasZ() {
    return !Double.isNaN(z);
  }

  @Override
  public ShapeType type() {
    return ShapeType.POINT;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
