package io.skylite.common.geometry;

/**
 * Stand-in for the host's ellipse: a centre, the semi-major and semi-minor axes (metres on geo
 * shapes, coordinate units on planar ones) and the rotation of the major axis, in degrees
 * counter-clockwise from the x axis (east).
 */
public class Ellipse implements Geometry {
  private final double x;
  private final double y;
  private final double semiMajorAxis;
  private final double semiMinorAxis;
  private final double rotation;

  public Ellipse(double x, double y, double semiMajorAxis, double semiMinorAxis, double rotation) {
    if (!(semiMinorAxis > 0) || semiMajorAxis < semiMinorAxis || !Double.isFinite(semiMajorAxis)) {
      throw new IllegalArgumentException("an ellipse needs 0 < semi-minor axis <= semi-major axis,"
          + " but got [" + semiMajorAxis + "] and [" + semiMinorAxis + "]");
    }
    this.x = x;
    this.y = y;
    this.semiMajorAxis = semiMajorAxis;
    this.semiMinorAxis = semiMinorAxis;
    this.rotation = rotation;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getSemiMajorAxisMeters() {
    return semiMajorAxis;
  }

  public double getSemiMinorAxisMeters() {
    return semiMinorAxis;
  }

  public double getRotation() {
    return rotation;
  }

  @Override
  public ShapeType type() {
    return ShapeType.ELLIPSE;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
