package io.skylite.core.common.io.stream;

import java.io.IOException;

/** Stand-in for the host's contract of what crosses between nodes as bytes. */
public interface Writeable {
  void writeTo(StreamOutput out) throws IOException;

  /** Reads a value back, usually a constructor taking a {@link StreamInput}. */
  @FunctionalInterface
  interface Reader<T> {
    T read(StreamInput in) throws IOException;
  }
}
