package io.skylite.core.index;

/** Stand-in for the host's handle of an index: here its name alone. */
public record Index(String name) {
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "[" + name + "]";
  }
}
