package io.skylite.core.common.unit;

/** Stand-in for the host's size in bytes. */
public record ByteSizeValue(long bytes) {
  @Override
  public String toString() {
    return bytes < 1024 ? bytes + "b" : (bytes * 10 / 1024) / 10.0 + "kb";
  }
}
