package io.skylite.common.lease;

/** Stand-in for the host's resource that is given back by {@link #close()}. */
public interface Releasable extends AutoCloseable {
  @Override
  void close();
}
