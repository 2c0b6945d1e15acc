package io.skylite.core.common.util;

import io.skylite.common.lease.Releasable;

/** Stand-in for the host's big array of ints (see {@link BigArrays}). */
public final class IntArray implements Releasable {
  final int[] values;

  IntArray(int[] values) {
    this.values = values;
  }

  public long size() {
    return values.length;
  }

  public int get(long index) {
    return values[(int) index];
  }

  public int set(long index, int value) {
    int old = values[(int) index];
    values[(int) index] = value;
    return old;
  }

  @Override
  public void close() {}
}
