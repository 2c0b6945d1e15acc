package io.skylite.common.geometry;

import java.util.List;

/** Stand-in for the host's multi-line: a collection of lines. */
public class MultiLine extends GeometryCollection<Line> {
  public MultiLine(List<Line> lines) {
    super(lines);
  }

  @Override
  public ShapeType type() {
    return ShapeType.MULTILINESTRING;
  }

  @Override
  public <T, E extends Exception> T visit(GeometryVisitor<T, E> visitor) throws E {
    return visitor.visit(this);
  }
}
