package io.obronor.geo.ogc;

import java.util.List;

/** What this server implements of OGC API — Features, as its conformance classes. */
final class OgcFeatures {

  /** The conformance classes served at {@code /_ogc/conformance}. */
  static final List<String> CONFORMANCE =
      List.of(
          "http://www.opengis.net/spec/ogcapi-features-1/1.0/conf/core",
          "http://www.opengis.net/spec/ogcapi-features-1/1.0/conf/geojson");

  private OgcFeatures() {}
}
