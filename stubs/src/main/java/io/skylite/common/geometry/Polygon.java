/*
 * Holes are copied immutably; the outer ring is kept as given.
 */
package io.skylite.common.geometry;

import java.util.List;

/** Stand-in for the host's polygon: an outer ring and its holes. */
public class Polygon implements Geometry {
  private final LinearRing polygon;
  private final List<LinearRing> holes;

  public Polygon(LinearRing polygon) {
    this(polygon, List.of());
  }

  public Polygon(LinearRing polygon, List<LinearRing> holes) {
    this.polygon = polygon;
    this.holes = List.copyOf(holes);
  }

  public LinearRing getPolygon() {
    return polygon;
  }

  public int getNumberOfHoles() {
    return holes.size();
  }

  public LinearRing getHole(int i) {
    return holes.get(i);
  }

  @Override
  public ShapeType type() {
    return ShapeType.POLYGON;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
