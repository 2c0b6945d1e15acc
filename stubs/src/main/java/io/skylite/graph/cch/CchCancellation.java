package io.skylite.graph.cch;

/** Stand-in for the host's poll of a long graph build: throws to abort it. */
@FunctionalInterface
public interface CchCancellation {
  CchCancellation NONE = () -> {};

  void checkCancelled();
}
