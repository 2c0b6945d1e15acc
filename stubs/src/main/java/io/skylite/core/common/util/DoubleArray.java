package io.skylite.core.common.util;

import io.skylite.common.lease.Releasable;

/** Stand-in for the host's big array of doubles (see {@link BigArrays}). */
public final class DoubleArray implements Releasable {
  final double[] values;

  DoubleArray(double[] values) {
    this.values = values;
  }

  public long size() {
    return values.length;
  }

  public double get(long index) {
    return values[(int) index];
  }

  public double set(long index, double value) {
    double old = values[(int) index];
    values[(int) index] = value;
    return old;
  }

  public double increment(long index, double inc) {
    return values[(int) index] += inc;
  }

  /**
   * Nothing is released in this stub; the backing array is simply left to the garbage collector.
   */
  @Override
  public void close() {}
}
