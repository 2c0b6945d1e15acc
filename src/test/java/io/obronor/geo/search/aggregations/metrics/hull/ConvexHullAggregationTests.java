/*
 * Checks the convex_hull metric aggregation on geo_point, point, geo_shape and shape fields over
 * HTTP, reading the hull as GeoJSON with count, exact and vertices properties. createIndices runs
 * once to fill hull_flights with four flights and hull_shapes with two shapes. Later tests call
 * points to create their own single-field indices. search splices an optional query and a hull
 * definition into a request, hull returns the parsed result, and assertHull compares geometry
 * type, ordered vertices and properties. One test parses the typed-keys rendering back into a
 * ConvexHull, and others check size limits, the hemisphere limit and reducing across two indices.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.GeoPlugin;
import io.obronor.geo.NodeTestCase;
import io.skylite.core.aggregations.Aggregations;
import io.skylite.core.aggregations.ParsedAggregations;
import io.skylite.core.xcontent.JsonXContentParser;
import io.skylite.core.xcontent.XContentParser;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConvexHullAggregationTests extends NodeTestCase {
  /**
   * A, B and C are KL1's positions and L is BA2's, stored as lon, lat pairs in the order the hull
   * renders them.
   */
  private static final double[] A = {4.89, 52.37};
  private static final double[] B = {5.00, 52.40};
  private static final double[] C = {5.20, 52.45};
  private static final double[] L = {-0.45, 51.47};

  @BeforeAll
  static void createIndices() {
    put("/hull_flights", "{\"mappings\":{\"properties\":{\"position\":{\"type\":\"geo_point\"},"
        + "\"xy\":{\"type\":\"point\"},\"callsign\":{\"type\":\"keyword\"}}}}");
    doc("hull_flights", "{\"callsign\":\"KL1\",\"position\":{\"lat\":52.37,\"lon\":4.89},"
        + "\"xy\":{\"x\":0,\"y\":0}}");
    doc("hull_flights", "{\"callsign\":\"KL1\",\"position\":{\"lat\":52.40,\"lon\":5.00},"
        + "\"xy\":{\"x\":10,\"y\":5}}");
    doc("hull_flights", "{\"callsign\":\"KL1\",\"position\":{\"lat\":52.45,\"lon\":5.20},"
        + "\"xy\":{\"x\":20,\"y\":0}}");
    doc("hull_flights", "{\"callsign\":\"BA2\",\"position\":{\"lat\":51.47,\"lon\":-0.45},"
        + "\"xy\":{\"x\":-50,\"y\":-10}}");
    put("/hull_shapes", "{\"mappings\":{\"properties\":{\"area\":{\"type\":\"geo_shape\"},"
        + "\"plan\":{\"type\":\"shape\"}}}}");
    doc("hull_shapes", "{\"area\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[1,0],[1,1],"
        + "[0,1],[0,0]]]},\"plan\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[4,2]]}}");
    doc("hull_shapes", "{\"area\":{\"type\":\"Point\",\"coordinates\":[5,-5]},"
        + "\"plan\":{\"type\":\"Point\",\"coordinates\":[10,0]}}");
  }

  private static void put(String path, String body) {
    assertEquals(200, request("PUT", path, body).status());
  }

  private static void doc(String index, String source) {
    assertEquals(201, request("POST", "/" + index + "/_doc", source).status());
  }

  /**
   * Creates an index whose only field is the geo_point p, then adds one document per pair, written
   * as a [lon, lat] array.
   */
  private static void points(String index, double[]... lonLats) {
    put("/" + index, "{\"mappings\":{\"properties\":{\"p\":{\"type\":\"geo_point\"}}}}");
    for (double[] p : lonLats) {
      doc(index, "{\"p\":[" + p[0] + "," + p[1] + "]}");
    }
  }

  private static Response search(String indices, String query, String hull) {
    // A non-empty query fragment must end in a comma, because it is spliced straight in before
    // "aggs".
    return request("POST", "/" + indices + "/_search", "{\"size\":0," + query
        + "\"aggs\":{\"h\":{\"convex_hull\":" + hull + "}}}");
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> hull(String indices, String query, String hull) {
    Response response = search(indices, query, hull);
    assertEquals(200, response.status(), response.body());
    return (Map<String, Object>) ((Map<String, Object>) response.json().get("aggregations"))
        .get("h");
  }

  @SuppressWarnings("unchecked")
  private static void assertHull(Map<String, Object> hull, String type, double[][] vertices,
      long count, boolean exact) {
    Map<String, Object> geometry = (Map<String, Object>) hull.get("geometry");
    assertEquals(type, geometry.get("type"));
    List<?> coordinates = (List<?>) geometry.get("coordinates");
    // A Polygon's outer ring repeats its first vertex at the end; the check confirms it is closed,
    // then drops the repeat so only distinct vertices are compared. A Point's single pair is
    // wrapped so it can be compared like a list of vertices.
    if (type.equals("Polygon")) {
      coordinates = (List<?>) coordinates.get(0);
      assertEquals(coordinates.get(0), coordinates.get(coordinates.size() - 1));
      coordinates = coordinates.subList(0, coordinates.size() - 1);
    } else if (type.equals("Point")) {
      coordinates = List.of(coordinates);
    }
    assertEquals(vertices.length, coordinates.size(), String.valueOf(coordinates));
    for (int i = 0; i < vertices.length; i++) {
      List<Number> xy = (List<Number>) coordinates.get(i);
      assertArrayEquals(vertices[i],
          new double[] {xy.get(0).doubleValue(), xy.get(1).doubleValue()}, 1e-6);
    }
    // Parsed JSON holds the small count as an Integer, so the long is narrowed for Map.equals to
    // match.
    assertEquals(Map.of("count", (int) count, "exact", exact, "vertices", vertices.length),
        hull.get("properties"));
  }

  @Test
  void geoPointHullIsCounterClockwiseFromTheWest() {
    // Over all four flights, B lies inside triangle L, A, C, so the hull has 3 vertices from 4
    // values. It starts at the westernmost point, L, and runs counter-clockwise.
    assertHull(hull("hull_flights", "", "{\"field\":\"position\"}"), "Polygon",
        new double[][] {L, A, C}, 4, true);
    // For KL1 alone the westernmost point, A, comes first. The cross product of C - A = (0.31,
    // 0.08) and B - A = (0.11, 0.03) is 0.0005 > 0, so A, C, B is counter-clockwise.
    assertHull(hull("hull_flights", "\"query\":{\"term\":{\"callsign\":\"KL1\"}},",
        "{\"field\":\"position\"}"), "Polygon", new double[][] {A, C, B}, 3, true);
    assertHull(hull("hull_flights", "\"query\":{\"term\":{\"callsign\":\"BA2\"}},",
        "{\"field\":\"position\"}"), "Point", new double[][] {L}, 1, true);
  }

  @Test
  void pointHullIsPlanar() {
    // The planar hull drops (0, 0), which lies inside the triangle of the other three xy points.
    assertHull(hull("hull_flights", "", "{\"field\":\"xy\"}"), "Polygon",
        new double[][] {{-50, -10}, {20, 0}, {10, 5}}, 4, true);
  }

  @Test
  void geoShapeHullTakesTheBoundingBoxesAndIsNotExact() {
    // The square contributes its bounding-box corners and the point (5, -5) itself. The corner (1,
    // 0) falls inside the hull, leaving 4 vertices from 2 values, and exact is false.
    assertHull(hull("hull_shapes", "", "{\"field\":\"area\"}"), "Polygon",
        new double[][] {{0, 0}, {5, -5}, {1, 1}, {0, 1}}, 2, false);
  }

  @Test
  void shapeHullTakesTheBoundingBoxesAndIsNotExact() {
    // The line (0,0)-(4,2) contributes its box corners (0,0), (4,0), (4,2) and (0,2). Of these,
    // (4,0) lies on the edge from (0,0) to (10,0), so it is dropped.
    assertHull(hull("hull_shapes", "", "{\"field\":\"plan\"}"), "Polygon",
        new double[][] {{0, 0}, {10, 0}, {4, 2}, {0, 2}}, 2, false);
  }

  @Test
  @SuppressWarnings("unchecked")
  void typedKeysRenderingParsesBackIntoParsedConvexHull() throws Exception {
    // typed_keys lets the client parser pick the ConvexHull type, and meta must come back as the
    // hull's metadata.
    Response response = request("POST", "/hull_flights/_search?typed_keys",
        "{\"size\":0,\"aggs\":{\"h\":{\"convex_hull\":{\"field\":\"position\"},"
            + "\"meta\":{\"layer\":\"hull\"}}}}");
    assertEquals(200, response.status(), response.body());
    String body = response.body();
    XContentParser parser = new JsonXContentParser(
        body.substring(body.indexOf("\"aggregations\":") + 15, body.length() - 1).getBytes());
    Aggregations aggregations =
        new ParsedAggregations(new GeoPlugin().getAggregations()).parse(parser);
    ConvexHull hull = aggregations.get("h");
    assertEquals("convex_hull", hull.getType());
    assertEquals(Map.of("layer", "hull"), hull.getMetadata());
    assertEquals(4, hull.count());
    assertTrue(hull.isExact());
    // Only the third vertex, C, is compared by value; the vertex count is checked next.
    assertArrayEquals(new double[][] {L, A, C}[2], hull.vertices()[2], 1e-6);
    assertEquals(3, hull.vertices().length);
  }

  @Test
  void sizeCutsTheHullAndMustBoundARegion() {
    // The centre (1, 1) lies inside the square, so the full hull has 4 vertices from 5 values.
    points("hull_square", new double[] {0, 0}, new double[] {2, 0}, new double[] {2, 2},
        new double[] {0, 2}, new double[] {1, 1});
    assertHull(hull("hull_square", "", "{\"field\":\"p\"}"), "Polygon",
        new double[][] {{0, 0}, {2, 0}, {2, 2}, {0, 2}}, 5, true);
    // With size 3 the hull is cut to 3 vertices and exact turns false; size 2 is refused because
    // two vertices bound no region.
    Map<String, Object> cut = hull("hull_square", "", "{\"field\":\"p\",\"size\":3}");
    assertEquals(Map.of("count", 5, "exact", false, "vertices", 3), cut.get("properties"));
    Response two = search("hull_square", "", "{\"field\":\"p\",\"size\":2}");
    assertEquals(400, two.status());
    assertTrue(two.body().contains("[size] must be at least 3 to bound a region, but was [2]"),
        two.body());
  }

  @Test
  void pointsBeyondAHemisphereHaveNoHull() {
    // Four points spread round the equator at longitudes 0, 90, -90 and 180 span the whole circle.
    points("hull_wide", new double[] {0, 0}, new double[] {90, 0}, new double[] {-90, 0},
        new double[] {180, 0});
    Response wide = search("hull_wide", "", "{\"field\":\"p\"}");
    assertEquals(400, wide.status());
    assertTrue(wide.body().contains("[convex_hull] cannot be computed: the matched points span "
        + "more than a hemisphere"), wide.body());
  }

  @Test
  void aHullCutBeforeARecentreStaysInexact() {
    // The diamond is cut to 3 vertices; the point at lon 80 moves the projection's centre, and
    // the hull of what is left then fits the budget again.
    points("hull_recentre", new double[] {0, 0}, new double[] {2, 0}, new double[] {1, 1},
        new double[] {1, -1}, new double[] {80, 0});
    Map<String, Object> hull = hull("hull_recentre", "", "{\"field\":\"p\",\"size\":3}");
    assertEquals(Map.of("count", 5, "exact", false, "vertices", 3), hull.get("properties"));
  }

  @Test
  void hullsOfTwoIndicesReduceIntoOne() {
    // Points in two indices are merged into one hull: (5, 0.5) lies inside it and the count sums
    // to 5.
    points("hull_east", new double[] {10, 0}, new double[] {11, 1});
    points("hull_west", new double[] {0, 0}, new double[] {0, 1}, new double[] {5, 0.5});
    assertHull(hull("hull_east,hull_west", "", "{\"field\":\"p\"}"), "Polygon",
        new double[][] {{0, 0}, {10, 0}, {11, 1}, {0, 1}}, 5, true);
  }
}
