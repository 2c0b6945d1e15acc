package io.skylite.core.geo;

/** Stand-in for the host's point on a plane. */
public record CartesianPoint(double x, double y) {
  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
