/*
 * Checks the geotile_grid bucket aggregation over a geo_point field, with a convex_hull metric
 * nested under each bucket, by sending HTTP requests to a running node. createIndex runs once
 * before the tests and fills a shared index with five documents. search wraps a grid definition in
 * a request with the hull nested under it. buckets and assertBucket read the bucket list and check
 * each bucket's key, document count, hull geometry type and hull value count.
 */
package io.obronor.geo.search.aggregations.bucket.geogrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.NodeTestCase;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeoTileGridAggregationTests extends NodeTestCase {

  @BeforeAll
  static void createIndex() {
    // The area field is mapped as geo_shape but no document fills it; it exists so
    // badGridsAnswer400 can check that shape fields are refused.
    assertEquals(200, request("PUT", "/grid_flights", "{\"mappings\":{\"properties\":{\"position\":"
        + "{\"type\":\"geo_point\"},\"area\":{\"type\":\"geo_shape\"}}}}").status());
    // KL1's three points in tile 3/4/2, London in 3/3/2; the last doc has two points in 3/4/2.
    for (String position : List.of("[4.89,52.37]", "[5.00,52.40]", "[5.20,52.45]", "[-0.45,51.47]",
        "[[5.0,52.4],[5.01,52.41]]")) {
      assertEquals(201,
          request("POST", "/grid_flights/_doc", "{\"position\":" + position + "}").status());
    }
  }

  private static Response search(String grid) {
    // With size 0 no hits come back, only aggregations; the grid is named g and the hull nested
    // under it h, which is the path buckets reads.
    return request("POST", "/grid_flights/_search", "{\"size\":0,\"aggs\":{\"g\":{\"geotile_grid\":"
        + grid + ",\"aggs\":{\"h\":{\"convex_hull\":{\"field\":\"position\"}}}}}}");
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> buckets(String grid) {
    Response response = search(grid);
    assertEquals(200, response.status(), response.body());
    return (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>)
        response.json().get("aggregations")).get("g")).get("buckets");
  }

  @SuppressWarnings("unchecked")
  private static void assertBucket(Map<String, Object> bucket, String key, int docs,
      String hullType, int values) {
    assertEquals(key, bucket.get("key"));
    assertEquals(docs, bucket.get("doc_count"));
    Map<String, Object> hull = (Map<String, Object>) bucket.get("h");
    assertEquals(hullType, ((Map<String, Object>) hull.get("geometry")).get("type"));
    // The hull's count is the number of point values, not documents, so a document with two points
    // adds two.
    assertEquals(values, ((Map<String, Object>) hull.get("properties")).get("count"));
  }

  @Test
  void convexHullNestedUnderTheGridGivesOneHullPerBucket() {
    List<Map<String, Object>> buckets = buckets("{\"field\":\"position\",\"precision\":3}");
    assertEquals(2, buckets.size());
    // Tile 3/4/2 holds four documents but five values, since the last document adds two points;
    // its hull is a Polygon. London alone makes a one-point hull rendered as a Point.
    assertBucket(buckets.get(0), "3/4/2", 4, "Polygon", 5);
    assertBucket(buckets.get(1), "3/3/2", 1, "Point", 1);
    // Precision 0 puts the whole world in tile 0/0/0, so all 5 documents and all 6 values (3 + 1 +
    // 2) fall in one bucket; size 1 caps the bucket count.
    buckets = buckets("{\"field\":\"position\",\"precision\":0,\"size\":1}");
    assertEquals(1, buckets.size());
    assertBucket(buckets.get(0), "0/0/0", 5, "Polygon", 6);
  }

  @Test
  void badGridsAnswer400() {
    // Each pair is a grid definition and a fragment the 400 body must contain: precision 30 is out
    // of range, size 0 is too small, a geo_shape field is unsupported, and the field is missing.
    for (String[] bad : new String[][] {
        {"{\"field\":\"position\",\"precision\":30}", "Must be between 0 and 29"},
        {"{\"field\":\"position\",\"size\":0}", "[size] must be at least 1, but was [0]"},
        {"{\"field\":\"area\"}", "Field [area] of type [geo_shape] is not supported for aggregation"},
        {"{\"precision\":3}", "Required one of fields [field]"}}) {
      Response response = search(bad[0]);
      assertEquals(400, response.status(), response.body());
      assertTrue(response.body().contains(bad[1]), response.body());
    }
  }
}
