package io.skylite.core.common.util;

import java.util.Arrays;

/**
 * Stand-in for the host's allocator of large arrays indexed by long. The stand-in keeps them on
 * the heap; {@code grow} returns a larger copy whose new slots are 0 or null.
 */
public class BigArrays {
  public static final BigArrays NON_RECYCLING_INSTANCE = new BigArrays();

  public LongArray newLongArray(long size, boolean clear) {
    // The clear flag is ignored here: a new Java array always starts zeroed, so every slot is 0
    // either way.
    return new LongArray(new long[Math.toIntExact(size)]);
  }

  public IntArray newIntArray(long size, boolean clear) {
    return new IntArray(new int[Math.toIntExact(size)]);
  }

  public DoubleArray newDoubleArray(long size, boolean clear) {
    return new DoubleArray(new double[Math.toIntExact(size)]);
  }

  public <T> ObjectArray<T> newObjectArray(long size) {
    return new ObjectArray<>(new Object[Math.toIntExact(size)]);
  }

  public LongArray grow(LongArray array, long minSize) {
    return minSize <= array.size() ? array : new LongArray(Arrays.copyOf(array.values, newSize(minSize)));
  }

  public IntArray grow(IntArray array, long minSize) {
    return minSize <= array.size() ? array : new IntArray(Arrays.copyOf(array.values, newSize(minSize)));
  }

  public DoubleArray grow(DoubleArray array, long minSize) {
    return minSize <= array.size()
        ? array
        : new DoubleArray(Arrays.copyOf(array.values, newSize(minSize)));
  }

  public <T> ObjectArray<T> grow(ObjectArray<T> array, long minSize) {
    return minSize <= array.size()
        ? array
        : new ObjectArray<>(Arrays.copyOf(array.values, newSize(minSize)));
  }

  private static int newSize(long minSize) {
    return Math.toIntExact(Math.max(minSize, minSize + (minSize >> 3) + 8));
  }
}
