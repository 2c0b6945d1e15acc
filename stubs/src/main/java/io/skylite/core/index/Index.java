package io.skylite.core.index;

/** Stand-in for the host's handle of an index: its name. */
public record Index(String name) {
  public String getName() {
    return name;
  }
}
