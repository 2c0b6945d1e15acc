package io.skylite.core.aggregations.values;

/** Stand-in for the host's core values-source types: numbers (and dates) and other terms. */
public enum CoreValuesSourceType implements ValuesSourceType {
  NUMERIC,
  BYTES;

  @Override
  public String typeName() {
    return name().toLowerCase(java.util.Locale.ROOT);
  }
}
