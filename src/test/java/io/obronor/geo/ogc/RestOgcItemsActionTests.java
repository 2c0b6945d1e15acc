/*
 * Integration tests for OGC feature items: paging, bbox filtering, single features, output format,
 * and the 400 and 404 answers. Three parks are indexed once, along with one plane position: a
 * unit-square polygon, a point at 5,-5 and a WKT point at longitude 179.5. The helpers read each
 * page as GeoJSON and pull out feature ids and links keyed by rel.
 */
package io.obronor.geo.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.NodeTestCase;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestOgcItemsActionTests extends NodeTestCase {

  @BeforeAll
  static void parks() {
    request("PUT", "/items_parks", "{\"mappings\":{\"properties\":{"
        + "\"geometry\":{\"type\":\"geo_shape\"},\"name\":{\"type\":\"keyword\"}}}}");
    request("PUT", "/items_parks/_doc/p1", "{\"name\":\"North\",\"geometry\":{\"type\":\"Polygon\","
        + "\"coordinates\":[[[0,0],[1,0],[1,1],[0,1],[0,0]]]}}");
    request("PUT", "/items_parks/_doc/p2",
        "{\"name\":\"South\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[5,-5]}}");
    // Stored as WKT, but answered as GeoJSON in the antimeridian test below.
    request("PUT", "/items_parks/_doc/p3", "{\"name\":\"Dateline\",\"geometry\":\"POINT (179.5 0)\"}");
    request("PUT", "/items_planes", "{\"mappings\":{\"properties\":{"
        + "\"position\":{\"type\":\"geo_point\"},\"callsign\":{\"type\":\"keyword\"}}}}");
    request("PUT", "/items_planes/_doc/f1",
        "{\"callsign\":\"KL1\",\"position\":{\"lat\":52.37,\"lon\":4.89}}");
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> list(Map<String, Object> json, String key) {
    return (List<Map<String, Object>>) json.get(key);
  }

  private static List<Object> ids(Response page) {
    return list(page.json(), "features").stream().map(f -> f.get("id")).toList();
  }

  private static Map<String, String> links(Response page) {
    Map<String, String> byRel = new java.util.LinkedHashMap<>();
    // Links are keyed by rel, so a later link with the same rel replaces an earlier one.
    list(page.json(), "links").forEach(l -> byRel.put((String) l.get("rel"), (String) l.get("href")));
    return byRel;
  }

  @Test
  void pagesWithLimitAndOffset() {
    Response first = get("/_ogc/collections/items_parks/items?limit=2");
    assertEquals(200, first.status());
    assertEquals("application/geo+json", first.contentType());
    assertEquals(List.of("p1", "p2"), ids(first));
    // numberMatched is the full count of 3, while numberReturned is the page size; the next link
    // moves the offset to 0 + 2.
    assertEquals(3, first.json().get("numberMatched"));
    assertEquals(2, first.json().get("numberReturned"));
    assertEquals("/_ogc/collections/items_parks/items?limit=2&offset=2", links(first).get("next"));

    Response second = get("/_ogc/collections/items_parks/items?limit=2&offset=2");
    assertEquals(List.of("p3"), ids(second));
    // Offset 2 with limit 2 points prev back to offset 0, and since 2 + 1 reaches all 3 matches,
    // there is no next link.
    assertEquals("/_ogc/collections/items_parks/items?limit=2&offset=0", links(second).get("prev"));
    assertFalse(links(second).containsKey("next"));
  }

  @Test
  void filtersByBbox() {
    Response box = get("/_ogc/collections/items_parks/items?bbox=-1,-1,2,2");
    // Only p1's square overlaps -1 to 2 on both axes; p2 at 5,-5 lies outside.
    assertEquals(List.of("p1"), ids(box));
    assertEquals(Map.of("name", "North"), list(box.json(), "features").get(0).get("properties"));
    // The self link spells out the defaults, limit 10 and offset 0, and echoes the bbox numbers as
    // doubles.
    assertEquals("/_ogc/collections/items_parks/items?limit=10&offset=0&bbox=-1.0,-1.0,2.0,2.0",
        links(box).get("self"));
  }

  @Test
  void filtersByBboxAcrossTheAntimeridianAsPlainJson() {
    // A west edge of 179 above an east edge of -179 is read as crossing the antimeridian, which
    // catches p3 at 179.5 and misses p1 and p2; f=json switches the content type to plain
    // application/json.
    Response box = get("/_ogc/collections/items_parks/items?bbox=179,-1,-179,1&f=json");
    assertEquals(200, box.status());
    assertEquals("application/json", box.contentType());
    assertEquals(List.of("p3"), ids(box));
    assertEquals(Map.of("type", "Point", "coordinates", List.of(179.5, 0.0)),
        list(box.json(), "features").get(0).get("geometry"));
  }

  @Test
  void answersOneItemWithItsGeometry() {
    Response item = get("/_ogc/collections/items_parks/items/p2");
    assertEquals(200, item.status());
    assertEquals("application/geo+json", item.contentType());
    assertEquals(Map.of("type", "Feature", "id", "p2",
        "geometry", Map.of("type", "Point", "coordinates", List.of(5.0, -5.0)),
        "properties", Map.of("name", "South")), item.json());
    Response point = get("/_ogc/collections/items_planes/items/f1");
    // A geo_point stored as lat and lon comes back as a GeoJSON Point with longitude first.
    assertEquals(Map.of("type", "Point", "coordinates", List.of(4.89, 52.37)),
        point.json().get("geometry"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void badOptionsAnswer400WithTheCodesMessage() {
    Map<String, String> cases = Map.of(
        "items?limit=0", "[limit] must be between 1 and 10000, but was 0",
        "items?bbox=1,2,3", "[bbox] must have 4 or 6 numbers, but had 3",
        "items?f=xml", "[f] must be geojson or json, but was [xml]",
        "items/p1?offset=-1", "[offset] must be between 0 and 2147483647, but was -1");
    // Map.of iterates in no fixed order, so each failed assertion carries its path as the message;
    // the offset case shows that options are checked even on the single-feature path.
    cases.forEach((path, message) -> {
      Response bad = get("/_ogc/collections/items_parks/" + path);
      assertEquals(400, bad.status(), path);
      assertEquals(message, ((Map<String, Object>) bad.json().get("error")).get("reason"));
    });
  }

  @Test
  void anUnknownCollectionOrFeatureIsNotFound() {
    Response feature = get("/_ogc/collections/items_parks/items/nope");
    // A missing feature in an existing collection gets a NotFound body, and an unknown collection
    // also answers 404.
    assertEquals(404, feature.status());
    assertEquals(Map.of("code", "NotFound", "description", "no feature [nope]"), feature.json());
    assertEquals(404, get("/_ogc/collections/items_missing/items").status());
  }

  @Test
  void pagingPastTheResultWindowAnswers400() {
    // An offset of 10000 with the default limit is refused up front with code
    // InvalidParameterValue.
    Response deep = get("/_ogc/collections/items_parks/items?offset=10000");
    assertEquals(400, deep.status());
    assertEquals("InvalidParameterValue", deep.json().get("code"));
    assertTrue(deep.json().get("description").toString().contains("cannot be paged this deeply"));
  }
}
