package io.skylite.core.common.util;

import io.skylite.common.lease.Releasable;

/** Stand-in for the host's big array of objects (see {@link BigArrays}); slots start null. */
public final class ObjectArray<T> implements Releasable {
  final Object[] values;

  ObjectArray(Object[] values) {
    this.values = values;
  }

  public long size() {
    return values.length;
  }

  @SuppressWarnings("unchecked")
  public T get(long index) {
    return (T) values[(int) index];
  }

  @SuppressWarnings("unchecked")
  public T set(long index, T value) {
    T old = (T) values[(int) index];
    values[(int) index] = value;
    return old;
  }

  @Override
  public void close() {}
}
