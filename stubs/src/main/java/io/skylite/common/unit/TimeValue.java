package io.skylite.common.unit;

/** Stand-in for the host's span of time, in milliseconds. */
public record TimeValue(long millis) {
  @Override
  public String toString() {
    return millis < 1000 ? millis + "ms" : (millis / 100) / 10.0 + "s";
  }
}
