package io.skylite.common.geometry;

/**
 * Stand-in for the host's rectangle (an envelope). For geo shapes across the antimeridian, minX
 * (west) is greater than maxX (east).
 */
public class Rectangle implements Geometry {
  private final double minX;
  private final double maxX;
  private final double maxY;
  private final double minY;

  public Rectangle(double minX, double maxX, double maxY, double minY) {
    if (minY > maxY) {
      throw new IllegalArgumentException("max y cannot be less than min y");
    }
    this.minX = minX;
    this.maxX = maxX;
    this.maxY = maxY;
    this.minY = minY;
  }

  public double getMinX() {
    return minX;
  }

  public double getMaxX() {
    return maxX;
  }

  public double getMaxY() {
    return maxY;
  }

  public double getMinY() {
    return minY;
  }

  @Override
  public ShapeType type() {
    return ShapeType.ENVELOPE;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
