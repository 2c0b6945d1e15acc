package io.skylite.core.common.util;

import io.skylite.common.lease.Releasable;
import java.util.Arrays;

/** Stand-in for the host's big array of longs (see {@link BigArrays}). */
public final class LongArray implements Releasable {
  final long[] values;

  LongArray(long[] values) {
    this.values = values;
  }

  public long size() {
    return values.length;
  }

  public long get(long index) {
    return values[(int) index];
  }

  public long set(long index, long value) {
    long old = values[(int) index];
    values[(int) index] = value;
    return old;
  }

  public long increment(long index, long inc) {
    return values[(int) index] += inc;
  }

  public void fill(long fromIndex, long toIndex, long value) {
    Arrays.fill(values, (int) fromIndex, (int) toIndex, value);
  }

  /**
   * Nothing is released in this stub; the backing array is simply left to the garbage collector.
   */
  @Override
  public void close() {}
}
