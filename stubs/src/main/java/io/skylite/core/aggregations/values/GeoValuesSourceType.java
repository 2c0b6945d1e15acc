package io.skylite.core.aggregations.values;

/** Stand-in for the host's geographic values-source types. */
public enum GeoValuesSourceType implements ValuesSourceType {
  GEOPOINT,
  GEO_SHAPE;

  @Override
  public String typeName() {
    return name().toLowerCase(java.util.Locale.ROOT);
  }
}
