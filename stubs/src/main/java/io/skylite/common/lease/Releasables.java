package io.skylite.common.lease;

/** Stand-in for the host's helpers that close several releasables at once. */
public final class Releasables {
  private Releasables() {}

  /** Closes each releasable given, skipping nulls. */
  public static void close(Releasable... releasables) {
    for (Releasable releasable : releasables) {
      if (releasable != null) {
        releasable.close();
      }
    }
  }
}
