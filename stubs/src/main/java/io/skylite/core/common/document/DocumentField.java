package io.skylite.core.common.document;

import java.util.List;

/** Stand-in for the host's field of a hit: its name and its values. */
public class DocumentField {
  private final String name;
  private final List<Object> values;

  public DocumentField(String name, List<Object> values) {
    this.name = name;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public List<Object> getValues() {
    return values;
  }
}
