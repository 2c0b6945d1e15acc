/*
 * Only a negative radius is refused; zero, NaN and any centre pass.
 */
package io.skylite.common.geometry;

/** Stand-in for the host's circle: a centre and a radius (metres on geo shapes). */
public class Circle implements Geometry {
  private final double x;
  private final double y;
  private final double radiusMeters;

  public Circle(double x, double y, double radiusMeters) {
    if (radiusMeters < 0) {
      throw new IllegalArgumentException("circle radius [" + radiusMeters + "] cannot be negative");
    }
    this.x = x;
    this.y = y;
    this.radiusMeters = radiusMeters;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getRadiusMeters() {
    return radiusMeters;
  }

  @Override
  public ShapeType type() {
    return ShapeType.CIRCLE;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
