package io.skylite.common.geometry;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host's geometry collection, also the base of the multi-geometries. It hands
 * back the very instances it was given.
 */
public class GeometryCollection<G extends Geometry> implements Geometry, Iterable<G> {
  private final List<G> shapes;

  public GeometryCollection(List<G> shapes) {
    this.shapes = List.copyOf(shapes);
  }

  public int size() {
    return shapes.size();
  }

  public G get(int i) {
    return shapes.get(i);
  }

  @Override
  public Iterator<G> iterator() {
    return shapes.iterator();
  }

  @Override
  public ShapeType type() {
    return ShapeType.GEOMETRYCOLLECTION;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
