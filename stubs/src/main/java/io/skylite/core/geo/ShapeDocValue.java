package io.skylite.core.geo;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host's doc value of a shape: its bounding rectangle and centroid, read from the
 * six doubles (minX, maxX, minY, maxY, centroidX, centroidY) that the index keeps per shape.
 */
public class ShapeDocValue {
  private final BoundingRectangle bounds;
  private final Centroid centroid;

  public ShapeDocValue(double[] values) {
    bounds = new BoundingRectangle(values[0], values[1], values[2], values[3]);
    centroid = new Centroid(values[4], values[5]);
  }

  /** Reads the six big-endian doubles of the index's binary doc value. */
  public static ShapeDocValue fromBytes(byte[] bytes, int offset) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, 48);
    double[] values = new double[6];
    for (int i = 0; i < 6; i++) {
      values[i] = buffer.getDouble();
    }
    return new ShapeDocValue(values);
  }

  public BoundingRectangle getBoundingRectangle() {
    return bounds;
  }

  public Centroid getCentroid() {
    return centroid;
  }

  /** The bounding rectangle; for a geo shape across the antimeridian, minX (west) > maxX. */
  public record BoundingRectangle(double getMinX, double getMaxX, double getMinY, double getMaxY) {}

  /** The centroid (x is the longitude for geo shapes). */
  public record Centroid(double getX, double getY) {}
}
