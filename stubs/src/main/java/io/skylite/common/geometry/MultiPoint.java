package io.skylite.common.geometry;

import java.util.List;

/** Stand-in for the host's multi-point: a collection of points. */
public class MultiPoint extends GeometryCollection<Point> {
  public MultiPoint(List<Point> points) {
    super(points);
  }

  @Override
  public ShapeType type() {
    return ShapeType.MULTIPOINT;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
