package io.skylite.core.index.fielddata.cartesian;

import io.skylite.core.geo.CartesianPoint;
import java.io.IOException;

/** Stand-in for the host's per-document reader of planar points. */
public abstract class MultiCartesianPointValues {
  public abstract boolean advanceExact(int doc) throws IOException;

  public abstract int docValueCount();

  public abstract CartesianPoint nextValue() throws IOException;
}
