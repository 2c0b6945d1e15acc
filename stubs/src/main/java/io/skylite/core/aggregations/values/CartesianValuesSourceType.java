package io.skylite.core.aggregations.values;

/** Stand-in for the host's planar values-source types. */
public enum CartesianValuesSourceType implements ValuesSourceType {
  POINT,
  SHAPE;

  @Override
  public String typeName() {
    return name().toLowerCase(java.util.Locale.ROOT);
  }
}
