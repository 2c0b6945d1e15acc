package io.skylite.core.index.fielddata.geo;

import io.skylite.core.geo.GeoPoint;
import java.io.IOException;

/** Stand-in for the host's per-document reader of geo points. */
public abstract class MultiGeoPointValues {
  public abstract boolean advanceExact(int doc) throws IOException;

  public abstract int docValueCount();

  public abstract GeoPoint nextValue() throws IOException;
}
