/*
 * Integration tests for the OGC collection list and single-collection endpoints. Three indices are
 * created once: one with a geo_shape and a geo_point, one whose only geometry sits inside an
 * object field, and one with no geometry. Together they let the tests check which indices count as
 * collections and which field describes each one.
 */
package io.obronor.geo.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.NodeTestCase;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestOgcCollectionsActionTests extends NodeTestCase {

  @BeforeAll
  static void indices() {
    request("PUT", "/col_parks", "{\"mappings\":{\"properties\":{\"name\":{\"type\":\"keyword\"},"
        + "\"geometry\":{\"type\":\"geo_shape\"},\"where\":{\"type\":\"geo_point\"}}}}");
    request("PUT", "/col_planes", "{\"mappings\":{\"properties\":{\"flight\":{\"properties\":"
        + "{\"position\":{\"type\":\"geo_point\"}}}}}}");
    request("PUT", "/col_notes", "{\"mappings\":{\"properties\":{\"text\":{\"type\":\"keyword\"}}}}");
  }

  @Test
  @SuppressWarnings("unchecked")
  void listsTheIndicesWithGeometryByName() {
    Response list = get("/_ogc/collections");
    assertEquals(200, list.status());
    List<Map<String, Object>> collections =
        (List<Map<String, Object>>) list.json().get("collections");
    // The shared node also holds other test classes' indices, so only ids with this class's col_
    // prefix are compared; col_notes is absent because it has no geometry field.
    List<Object> ids = collections.stream().map(c -> c.get("id"))
        .filter(id -> id.toString().startsWith("col_")).toList();
    assertEquals(List.of("col_parks", "col_planes"), ids);
    Map<String, Object> planes = collections.stream()
        .filter(c -> c.get("id").equals("col_planes")).findFirst().orElseThrow();
    // A geometry inside an object is named by its dotted path.
    assertEquals("flight.position", planes.get("geometryField"));
    assertEquals("geo_point", planes.get("geometryType"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void describesOneCollectionByItsFirstGeometryField() {
    Response one = get("/_ogc/collections/col_parks");
    assertEquals(200, one.status());
    Map<String, Object> parks = one.json();
    // col_parks has two geometry fields, and the description names geometry, the first one in the
    // mapping, rather than where.
    assertEquals("geometry", parks.get("geometryField"));
    assertEquals("geo_shape", parks.get("geometryType"));
    assertEquals("Documents of index [col_parks], with geometry from [geometry]",
        parks.get("description"));
    List<Map<String, Object>> links = (List<Map<String, Object>>) parks.get("links");
    assertEquals("/_ogc/collections/col_parks/items", links.get(0).get("href"));
    assertEquals("application/geo+json", links.get(0).get("type"));
  }

  @Test
  void anIndexWithoutGeometryOrNoIndexIsNotFound() {
    Response notes = get("/_ogc/collections/col_notes");
    assertEquals(404, notes.status());
    // An index without geometry gets an OGC-style NotFound body, while a missing index gets the
    // server's own index_not_found_exception error.
    assertEquals(Map.of("code", "NotFound", "description", "no collection named [col_notes]"),
        notes.json());
    Response missing = get("/_ogc/collections/col_missing");
    assertEquals(404, missing.status());
    assertTrue(missing.body().contains("index_not_found_exception"), missing.body());
  }
}
