package io.skylite.core.index.fielddata.geo;

import io.skylite.core.geo.ShapeDocValue;
import java.io.IOException;

/** Stand-in for the host's per-document reader of a shape's doc value (one per document). */
public abstract class GeoShapeValue {
  public abstract boolean advanceExact(int doc) throws IOException;

  public abstract ShapeDocValue nextValue() throws IOException;
}
