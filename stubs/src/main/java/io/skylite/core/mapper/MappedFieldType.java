package io.skylite.core.mapper;

/**
 * Stand-in for the host's mapped field: its full (dotted) name, its type and whether it has doc
 * values.
 */
public class MappedFieldType {
  private final String name;
  private final String typeName;
  private final boolean hasDocValues;

  public MappedFieldType(String name, String typeName, boolean hasDocValues) {
    this.name = name;
    this.typeName = typeName;
    this.hasDocValues = hasDocValues;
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
}
