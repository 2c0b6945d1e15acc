package io.skylite.core.geo;

import io.skylite.common.geometry.Geometry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;

/** Stand-in for the host's geometry format: reads a geometry and writes one back the same way. */
public interface GeometryFormat<T extends Geometry> {
  /** Parses the geometry at the parser's current token. */
  T fromXContent(XContentParser parser) throws IOException;

  XContentBuilder toXContent(T geometry, XContentBuilder builder, ToXContent.Params params)
      throws IOException;
}
