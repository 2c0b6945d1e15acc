package io.skylite.core.action.fieldcaps;

/** Stand-in for the host's request of the mapped types of fields across indices. */
public class FieldCapabilitiesRequest {
  private String[] indices = new String[0];
  private String[] fields = new String[0];

  public FieldCapabilitiesRequest indices(String... indices) {
    this.indices = indices;
    return this;
  }

  public String[] indices() {
    return indices;
  }

  /** Field names or patterns with {@code *}. */
  public FieldCapabilitiesRequest fields(String... fields) {
    this.fields = fields;
    return this;
  }

  public String[] fields() {
    return fields;
  }
}
