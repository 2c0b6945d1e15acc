package io.skylite.core.aggregations.values;

/** Stand-in for the host's kind of values source; the constants are compared by identity. */
public interface ValuesSourceType {
  String typeName();
}
