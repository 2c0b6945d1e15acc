package io.skylite.core.mapper;

import java.util.Map;

/**
 * Stand-in for the host's mapped field: its full (dotted) name, its type and whether it has doc
 * values. The mapping's other parameters (e.g. a date's {@code format}) are kept as written.
 */
public class MappedFieldType {
  private final String name;
  private final String typeName;
  private final boolean hasDocValues;
  private final Map<String, Object> params;

  public MappedFieldType(String name, String typeName, boolean hasDocValues,
      Map<String, Object> params) {
    this.name = name;
    this.typeName = typeName;
    this.hasDocValues = hasDocValues;
    this.params = params;
  }

  public String name() {
    return name;
  }

  public String typeName() {
    return typeName;
  }

  public boolean hasDocValues() {
    return hasDocValues;
  }

  /** A mapping parameter of the field, or null. */
  public Object param(String key) {
    return params.get(key);
  }
}
