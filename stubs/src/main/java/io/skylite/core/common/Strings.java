package io.skylite.core.common;

import java.util.Arrays;

/** Stand-in for the host's string helpers. */
public final class Strings {
  private Strings() {}

  /** The comma-separated parts, trimmed, empty ones left out. */
  public static String[] splitStringByCommaToArray(String s) {
    if (s == null) {
      return new String[0];
    }
    return Arrays.stream(s.split(",")).map(String::trim).filter(p -> !p.isEmpty())
        .toArray(String[]::new);
  }
}
