/*
 * Checks the OGC API landing page and conformance document over HTTP using the inherited get
 * helper. Each test asserts the status, the content type or the parsed JSON. A query parameter the
 * handler does not read is refused with 400.
 */
package io.obronor.geo.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.obronor.geo.NodeTestCase;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RestOgcLandingActionTests extends NodeTestCase {

  @Test
  @SuppressWarnings("unchecked")
  void landingLinksTheConformanceAndTheCollections() {
    Response landing = get("/_ogc");
    assertEquals(200, landing.status());
    assertEquals("application/json", landing.contentType());
    // The cast assumes links is a list of JSON objects. The hrefs are checked in the order self,
    // conformance, collections, so the rel check at index 1 depends on that order.
    List<Map<String, Object>> links = (List<Map<String, Object>>) landing.json().get("links");
    assertEquals(
        List.of("/_ogc", "/_ogc/conformance", "/_ogc/collections"),
        links.stream().map(l -> l.get("href")).toList());
    assertEquals("conformance", links.get(1).get("rel"));
  }

  @Test
  void conformanceListsCoreAndGeoJson() {
    Response conformance = get("/_ogc/conformance");
    assertEquals(200, conformance.status());
    assertEquals(
        Map.of(
            "conformsTo",
            List.of(
                "http://www.opengis.net/spec/ogcapi-features-1/1.0/conf/core",
                "http://www.opengis.net/spec/ogcapi-features-1/1.0/conf/geojson")),
        conformance.json());
  }

  @Test
  void anUnreadParameterIsRefused() {
    Response refused = get("/_ogc?f=json");
    assertEquals(400, refused.status());
    assertEquals(true, refused.body().contains("unrecognized parameter: [f]"));
  }
}
