package org.opensearch.common.geo;

import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.utils.GeoJson;
import io.skylite.common.geometry.utils.WellKnownText;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the host's geometry parser: GeoJSON objects and WKT strings in, each written back in
 * its own format. {@code coerce} closes open rings; {@code ignoreZValue} accepts a third
 * coordinate. The orientation flag is not needed: rings are kept as they come, and the indexer
 * finds dateline crossings itself.
 */
public class GeometryParser {
  private final GeoJson geoJson;
  private final WellKnownText wellKnownText;

  public GeometryParser(boolean rightOrientation, boolean coerce, boolean ignoreZValue) {
    this.geoJson = new GeoJson(coerce, ignoreZValue);
    this.wellKnownText = new WellKnownText(coerce, ignoreZValue);
  }

  /** The format of the value at the parser's current token: GeoJSON, WKT, or null. */
  public GeometryFormat<Geometry> geometryFormat(XContentParser parser) {
    return switch (parser.currentToken()) {
      case START_OBJECT -> new GeometryFormat<>() {
        @Override
        public Geometry fromXContent(XContentParser p) throws IOException {
          return geoJson.fromMap(p.map());
        }

        @Override
        public XContentBuilder toXContent(Geometry g, XContentBuilder b, ToXContent.Params params)
            throws IOException {
          return g == null ? b.nullValue() : b.map(GeoJson.toMap(g));
        }
      };
      case VALUE_STRING -> new GeometryFormat<>() {
        @Override
        public Geometry fromXContent(XContentParser p) throws IOException {
          return wellKnownText.fromWKT(p.text());
        }

        @Override
        public XContentBuilder toXContent(Geometry g, XContentBuilder b, ToXContent.Params params)
            throws IOException {
          return g == null ? b.nullValue() : b.value(wellKnownText.toWKT(g));
        }
      };
      case VALUE_NULL -> new GeometryFormat<>() {
        @Override
        public Geometry fromXContent(XContentParser p) {
          return null;
        }

        @Override
        public XContentBuilder toXContent(Geometry g, XContentBuilder b, ToXContent.Params params)
            throws IOException {
          return b.nullValue();
        }
      };
      default -> throw new IllegalArgumentException("geometry must be a GeoJSON object or a WKT"
          + " string, but found [" + parser.currentToken() + "]");
    };
  }

  /** Parses a GeoJSON map or a WKT string. */
  public Geometry parseGeometry(Object value) {
    if (value instanceof Map<?, ?> map) {
      return geoJson.fromMap(map);
    }
    if (value instanceof String wkt) {
      return wellKnownText.fromWKT(wkt);
    }
    throw new IllegalArgumentException("geometry must be a GeoJSON object or a WKT string, but was"
        + " [" + value + "]");
  }
}
