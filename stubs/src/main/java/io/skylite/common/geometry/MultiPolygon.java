package io.skylite.common.geometry;

import java.util.List;

/** Stand-in for the host's multi-polygon: a collection of polygons. */
public class MultiPolygon extends GeometryCollection<Polygon> {
  public MultiPolygon(List<Polygon> polygons) {
    super(polygons);
  }

  @Override
  public ShapeType type() {
    return ShapeType.MULTIPOLYGON;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
