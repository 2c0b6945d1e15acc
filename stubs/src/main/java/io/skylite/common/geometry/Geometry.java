package io.skylite.common.geometry;

/** Stand-in for the host's geometry: a shape of the geometry model, walked by visitors. */
public interface Geometry {
  ShapeType type();

  <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E;
}
