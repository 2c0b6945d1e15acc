package io.skylite.core.common;

/** Stand-in for the host's string helpers. */
public final class Strings {
  private Strings() {}

  /** The comma-separated values, trimmed, without empty ones; none for null. */
  public static String[] splitStringByCommaToArray(String s) {
    if (s == null || s.isBlank()) {
      return new String[0];
    }
    return java.util.Arrays.stream(s.split(","))
        .map(String::trim).filter(v -> !v.isEmpty()).toArray(String[]::new);
  }
}
