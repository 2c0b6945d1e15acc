package io.skylite.core.index.fielddata;

import java.io.IOException;

/** Stand-in for the host's per-document reader of numeric values as doubles, ascending. */
public abstract class SortedNumericDoubleValues {
  public abstract boolean advanceExact(int doc) throws IOException;

  public abstract int docValueCount();

  public abstract double nextValue() throws IOException;
}
