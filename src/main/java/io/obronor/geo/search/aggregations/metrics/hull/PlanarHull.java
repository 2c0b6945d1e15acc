package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;

/**
 * {@link HullAccumulator} backed by {@link IncrementalConvexHull}, fed with
 * points quantized through the Cartesian vertex encoding.
 */
final class PlanarHull implements HullAccumulator {

  /** Hull the accumulator feeds; owns the vertex storage. */
  private final IncrementalConvexHull hull;

  PlanarHull(int maxVertices) {
    this.hull = new IncrementalConvexHull(maxVertices);
  }

  @Override
  public void add(double x, double y) {
    long packed = VertexEncoding.CARTESIAN.encode(x, y);
    hull.add(
        VertexEncoding.CARTESIAN.decodeX(packed),
        VertexEncoding.CARTESIAN.decodeY(packed),
        packed);
  }

  @Override
  public int size() {
    return hull.size();
  }

  @Override
  public boolean isReduced() {
    return hull.isReduced();
  }

  @Override
  public long vertex(int index) {
    return hull.source(index);
  }
}
