/*
 * Integration tests for the vector tile endpoint. They index small data sets on the shared node,
 * request one zoom 8 tile of each and decode the binary answer with a minimal protobuf reader, so
 * assertions can compare exact tile coordinates, layer order and feature tags. decode turns the
 * bytes into layers of Feature records using the Pb reader, and assertFeature checks one feature
 * at a time. The indices are created once in @BeforeAll, and every test relies on that data being
 * present.
 */
package io.obronor.geo.mvt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.NodeTestCase;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestMvtActionTests extends NodeTestCase {
  /**
   * Zoom 8, column 131, row 84. Every expected coordinate below is in this tile's 4096-unit
   * extent, where y grows southward, so a point further north has a smaller y.
   */
  private static final String TILE = "/8/131/84";
  /**
   * Geometry type codes as the vector tile format numbers them and as decode stores them in
   * Feature.type.
   */
  private static final int POINT = 1;
  private static final int LINE = 2;
  private static final int POLYGON = 3;

  @BeforeAll
  static void createIndices() {
    // Only f1 to f3 share the callsign KL1 that the first test's term query selects; f4 lies well
    // west of the tile.
    put("/mvt_flights", "{\"mappings\":{\"properties\":{\"position\":{\"type\":\"geo_point\"},"
        + "\"callsign\":{\"type\":\"keyword\"},\"altitude\":{\"type\":\"long\"},"
        + "\"@timestamp\":{\"type\":\"date\"}}}}");
    put("/mvt_flights/_doc/f1", "{\"callsign\":\"KL1\",\"position\":{\"lat\":52.37,\"lon\":4.89},"
        + "\"altitude\":9000,\"@timestamp\":\"2024-05-01T10:00:00Z\"}");
    put("/mvt_flights/_doc/f2", "{\"callsign\":\"KL1\",\"position\":{\"lat\":52.40,\"lon\":5.00},"
        + "\"altitude\":9500,\"@timestamp\":\"2024-05-01T10:05:00Z\"}");
    put("/mvt_flights/_doc/f3", "{\"callsign\":\"KL1\",\"position\":{\"lat\":52.45,\"lon\":5.20},"
        + "\"altitude\":10000,\"@timestamp\":\"2024-05-01T10:10:00Z\"}");
    put("/mvt_flights/_doc/f4", "{\"callsign\":\"BA2\",\"position\":{\"lat\":51.47,\"lon\":-0.45},"
        + "\"altitude\":3000,\"@timestamp\":\"2024-05-01T10:00:00Z\"}");
    // The edges form 1→2→3, a direct 1→3 and 3→4, costing 5, 5, 20 and 10. Each geometry is a
    // short east-west segment at latitude 52.37, the same tile row as f1.
    put("/mvt_roads", "{\"mappings\":{\"properties\":{\"edge\":{\"type\":\"graph_edge\"},"
        + "\"cost\":{\"type\":\"long\"},\"geom\":{\"type\":\"geo_shape\"}}}}");
    edge("e12", 1, 2, 5, 4.90, 4.91);
    edge("e23", 2, 3, 5, 4.91, 4.92);
    edge("e13", 1, 3, 20, 4.90, 4.92);
    edge("e34", 3, 4, 10, 4.92, 4.93);
    put("/mvt_nodes", "{\"mappings\":{\"properties\":{\"id\":{\"type\":\"long\"},"
        + "\"location\":{\"type\":\"geo_point\"}}}}");
    for (int id = 1; id <= 4; id++) {
      // Nodes n1 to n4 sit at longitudes 4.90 to 4.93, the same ends the edge geometries use,
      // written as a [lon, lat] array.
      put("/mvt_nodes/_doc/n" + id, "{\"id\":" + id + ",\"location\":[4.9" + (id - 1) + ",52.37]}");
    }
    put("/mvt_shapes", "{\"mappings\":{\"properties\":{\"geometry\":{\"type\":\"geo_shape\"}}}}");
    // big is a rectangle with one square hole that reaches past the tile's north and east edges,
    // so both of its rings are clipped and kept.
    put("/mvt_shapes/_doc/big", "{\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[4.5,52.0],"
        + "[6.0,52.0],[6.0,53.0],[4.5,53.0],[4.5,52.0]],[[4.6,52.1],[4.7,52.1],[4.7,52.2],"
        + "[4.6,52.2],[4.6,52.1]]]}}");
    // road runs east and then north, leaving the tile at its west and north edges, so the line is
    // cut at both ends.
    put("/mvt_shapes/_doc/road", "{\"geometry\":{\"type\":\"LineString\",\"coordinates\":"
        + "[[4.0,52.3],[5.0,52.3],[5.0,55.0]]}}");
    // wiggle's fourth vertex sits just above the straight top edge; it survives the default
    // rendering and disappears once simplify is set.
    put("/mvt_shapes/_doc/wiggle", "{\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[5.0,51.8],"
        + "[5.1,51.8],[5.1,51.9],[5.05,51.9005],[5.0,51.9],[5.0,51.8]]]}}");
  }

  /**
   * A setup PUT counts as done on either 200 or 201; any other status fails the test with the path
   * as its message.
   */
  private static void put(String path, String body) {
    int status = request("PUT", path, body).status();
    assertTrue(status == 200 || status == 201, path);
  }

  private static void edge(String id, int from, int to, int cost, double lon1, double lon2) {
    put("/mvt_roads/_doc/" + id, "{\"edge\":{\"source\":" + from + ",\"target\":" + to
        + "},\"cost\":" + cost + ",\"geom\":{\"type\":\"LineString\",\"coordinates\":[[" + lon1
        + ",52.37],[" + lon2 + ",52.37]]}}");
  }

  /** The tile's layers, in order, by name. */
  private static Map<String, List<Feature>> tile(String path, String body) {
    // A body turns the call into a POST; without one, the tile is fetched by GET with default
    // options.
    Response response = request(body == null ? "GET" : "POST", path, body);
    assertEquals(200, response.status(), response.body());
    assertEquals("application/vnd.mapbox-vector-tile", response.contentType());
    return decode(response.bytes());
  }

  /**
   * parts holds one expected int array per MoveTo run, in absolute tile units; tags are
   * alternating name and value pairs. Values must match the decoded types exactly: whole numbers
   * come back as Long and decimals as Double, hence 9000L and 9750.0.
   */
  private static void assertFeature(Feature feature, int type, int[][] parts, Object... tags) {
    assertEquals(type, feature.type());
    assertEquals(parts.length, feature.parts().size());
    for (int i = 0; i < parts.length; i++) {
      assertArrayEquals(parts[i], feature.parts().get(i));
    }
    // Map equality ignores order, so tag order is not checked here; meta key order is checked
    // separately through a keySet list.
    Map<String, Object> expected = new LinkedHashMap<>();
    for (int i = 0; i < tags.length; i += 2) {
      expected.put((String) tags[i], tags[i + 1]);
    }
    assertEquals(expected, feature.tags());
  }

  @Test
  void hitsAggregationLayersAndMeta() {
    Map<String, List<Feature>> layers = tile("/mvt_flights/_mvt/position" + TILE, "{\"fields\":"
        + "[\"callsign\",\"altitude\"],\"grid_precision\":2,\"grid_metrics\":{\"avg_alt\":{\"avg\":"
        + "{\"field\":\"altitude\"}}},\"query\":{\"term\":{\"callsign\":\"KL1\"}},\"aggs\":{\"route\":"
        + "{\"geo_line\":{\"point\":{\"field\":\"position\"},\"sort\":{\"field\":\"@timestamp\"}}},"
        + "\"hull\":{\"convex_hull\":{\"field\":\"position\"}}}}");
    // Layer order follows the tile bytes: hits, then the grid under the name aggs, then each
    // geometry aggregation under its own name, and meta last.
    assertEquals(List.of("hits", "aggs", "route", "hull", "meta"), List.copyOf(layers.keySet()));
    List<Feature> hits = layers.get("hits");
    assertEquals(3, hits.size());
    // f1 to f3 move north-east, so x rises and y falls: 1955,539, then 2276,396, then 2858,157.
    assertFeature(hits.get(0), POINT, new int[][] {{1955, 539}},
        "_id", "f1", "callsign", "KL1", "altitude", 9000L);
    assertFeature(hits.get(1), POINT, new int[][] {{2276, 396}},
        "_id", "f2", "callsign", "KL1", "altitude", 9500L);
    assertFeature(hits.get(2), POINT, new int[][] {{2858, 157}},
        "_id", "f3", "callsign", "KL1", "altitude", 10000L);
    // grid_precision 2 adds two zoom levels, so cells are zoom 10 tiles of 1024 units. The tile
    // starts at column 131·4 = 524, so cell 526 spans x 2048 to 3072 and holds f2 and f3,
    // averaging (9500+10000)/2 = 9750; cell 525 spans 1024 to 2048 and holds only f1.
    List<Feature> grid = layers.get("aggs");
    assertEquals(2, grid.size());
    assertFeature(grid.get(0), POLYGON, new int[][] {{2048, 0, 3072, 0, 3072, 1024, 2048, 1024}},
        "_key", "10/526/336", "_count", 2L, "avg_alt", 9750.0);
    assertFeature(grid.get(1), POLYGON, new int[][] {{1024, 0, 2048, 0, 2048, 1024, 1024, 1024}},
        "_key", "10/525/336", "_count", 1L, "avg_alt", 9000.0);
    // The geo_line visits the hits in @timestamp order, the same order as the hits layer.
    assertFeature(layers.get("route").get(0), LINE, new int[][] {{1955, 539, 2276, 396, 2858, 157}},
        "_count", 3L, "complete", true);
    // The hull ring lists its three corners without repeating the first one, since decode adds no
    // point for ClosePath.
    assertFeature(layers.get("hull").get(0), POLYGON, new int[][] {{1955, 539, 2858, 157, 2276, 396}},
        "_count", 3L, "exact", true);
    Map<String, Object> meta = layers.get("meta").get(0).tags();
    // Meta tags come in a fixed order; took is only required to be present, because its value
    // varies from run to run.
    assertEquals(List.of("hits.total.value", "hits.total.relation", "hits.rendered", "aggs.rendered",
        "timed_out", "took"), List.copyOf(meta.keySet()));
    assertEquals(3L, meta.get("hits.total.value"));
    assertEquals("equal_to", meta.get("hits.total.relation"));
    assertEquals(3L, meta.get("hits.rendered"));
    assertEquals(2L, meta.get("aggs.rendered"));
    assertEquals(false, meta.get("timed_out"));
    // The meta feature is a polygon covering the whole tile, from 0,0 to 4096,4096.
    assertArrayEquals(new int[] {0, 0, 4096, 0, 4096, 4096, 0, 4096},
        layers.get("meta").get(0).parts().get(0));
  }

  @Test
  void geometryAggregationsNestedUnderTheGridCarryTheCellKey() {
    // size 0 and grid_precision 0 leave no hits layer and no aggs layer, so only the nested
    // geometry aggregations and meta remain.
    Map<String, List<Feature>> layers = tile("/mvt_flights/_mvt/position" + TILE, "{\"size\":0,"
        + "\"grid_precision\":0,\"track_total_hits\":false,\"aggs\":{\"cells\":{\"geotile_grid\":"
        + "{\"field\":\"position\",\"precision\":3},\"aggs\":{\"hull\":{\"convex_hull\":{\"field\":"
        + "\"position\"}},\"route\":{\"geo_line\":{\"point\":{\"field\":\"position\"}}}}}}}");
    assertEquals(List.of("hull", "route", "meta"), List.copyOf(layers.keySet()));
    // The first feature is cell 3/4/2: 131 and 84 shifted right by the 5 levels between zoom 8 and
    // zoom 3 give 4 and 2, and this cell holds f1 to f3 while f4 falls in column 3.
    assertFeature(layers.get("hull").get(0), POLYGON, new int[][] {{1955, 539, 2858, 157, 2276, 396}},
        "_key", "3/4/2", "_count", 3L, "exact", true);
    assertFeature(layers.get("route").get(0), LINE, new int[][] {{1955, 539, 2276, 396, 2858, 157}},
        "_key", "3/4/2", "_count", 3L, "complete", true);
    // With track_total_hits false, meta reports a total of 0 with relation eq, not the equal_to
    // seen in the first test.
    assertEquals(0L, layers.get("meta").get(0).tags().get("hits.total.value"));
    assertEquals("eq", layers.get("meta").get(0).tags().get("hits.total.relation"));
  }

  @Test
  void hitLinesAndPolygonsAreClippedToTheBufferedTileAndSimplified() {
    Map<String, List<Feature>> layers =
        tile("/mvt_shapes/_mvt/geometry" + TILE, "{\"grid_precision\":0}");
    List<Feature> hits = layers.get("hits");
    // With the default buffer, the clip box reaches 5 units past each edge, hence -5 and 4101
    // where big and road leave the tile; the hole stays as a second ring.
    assertFeature(hits.get(0), POLYGON, new int[][] {{4101, -5, 4101, 2296, 819, 2296, 819, -5},
        {1110, 1823, 1402, 1823, 1402, 1348, 1110, 1348}}, "_id", "big");
    assertFeature(hits.get(1), LINE, new int[][] {{-5, 872, 2276, 872, 2276, -5}}, "_id", "road");
    // The default rendering keeps wiggle's extra vertex at 2421,2767, two units above the 2769
    // edge.
    assertFeature(hits.get(2), POLYGON,
        new int[][] {{2276, 2769, 2421, 2767, 2567, 2769, 2567, 3241, 2276, 3241}}, "_id", "wiggle");
    // With simplify 4 and buffer 0, clipping stops at 0 and 4096, and the vertex only two units
    // off the edge is dropped, leaving a four-corner ring that starts at a different corner.
    hits = tile("/mvt_shapes/_mvt/geometry" + TILE, "{\"grid_precision\":0,\"simplify\":4,"
        + "\"buffer\":0,\"query\":{\"ids\":{\"values\":[\"wiggle\",\"big\"]}}}").get("hits");
    assertFeature(hits.get(0), POLYGON, new int[][] {{819, 0, 4096, 0, 4096, 2296, 819, 2296},
        {1110, 1823, 1402, 1823, 1402, 1348, 1110, 1348}}, "_id", "big");
    assertFeature(hits.get(1), POLYGON, new int[][] {{2276, 3241, 2276, 2769, 2567, 2769, 2567, 3241}},
        "_id", "wiggle");
  }

  private static Map<String, List<Feature>> graph(String options) {
    // Every graph test starts from node 1 on the roads index with no hits and no grid; options is
    // spliced into the graph object as raw JSON.
    return tile("/mvt_roads/_mvt/geom" + TILE, "{\"size\":0,\"grid_precision\":0,\"graph\":"
        + "{\"field\":\"edge\",\"source\":1," + options + "}}");
  }

  @Test
  void graphLayerFromEdgeGeometry() {
    // Weighted by cost and limited to one hop, edge 3→4 is the only one marked unreachable, while
    // 1→2, 2→3 and 1→3 are reachable.
    Map<String, List<Feature>> layers = graph("\"geometry_field\":\"geom\",\"weight_field\":\"cost\","
        + "\"hops\":1");
    assertEquals(List.of("graph", "meta"), List.copyOf(layers.keySet()));
    List<Feature> edges = layers.get("graph");
    // Nodes 1 to 4 map to x 1984, 2013, 2043 and 2072 on row 539, about 29 to 30 units for each
    // 0.01 degree of longitude.
    assertFeature(edges.get(0), LINE, new int[][] {{1984, 539, 2013, 539}},
        "_source", 1L, "_target", 2L, "weight", 5.0, "reachable", true);
    assertFeature(edges.get(1), LINE, new int[][] {{2013, 539, 2043, 539}},
        "_source", 2L, "_target", 3L, "weight", 5.0, "reachable", true);
    assertFeature(edges.get(2), LINE, new int[][] {{1984, 539, 2043, 539}},
        "_source", 1L, "_target", 3L, "weight", 20.0, "reachable", true);
    assertFeature(edges.get(3), LINE, new int[][] {{2043, 539, 2072, 539}},
        "_source", 3L, "_target", 4L, "weight", 10.0, "reachable", false);
    Map<String, Object> meta = layers.get("meta").get(0).tags();
    // hits.total.value still counts the four matching edge documents, although size 0 renders none
    // of them.
    assertEquals(4L, meta.get("hits.total.value"));
    assertEquals(0L, meta.get("hits.rendered"));
    assertEquals(4L, meta.get("graph.rendered"));
    assertEquals(false, meta.get("graph.truncated"));
    edges = graph("\"geometry_field\":\"geom\",\"hops\":2").get("graph");
    // Unweighted and with two hops, every edge is reachable.
    assertTrue(edges.stream().allMatch(e -> e.tags().get("reachable").equals(true)));
    // min_weight 10 keeps only edges costing at least 10, which are 1→3 at 20 and 3→4 at 10, so
    // the targets are 3 and 4.
    edges = graph("\"geometry_field\":\"geom\",\"weight_field\":\"cost\",\"min_weight\":10").get("graph");
    assertEquals(List.of(3L, 4L), edges.stream().map(e -> e.tags().get("_target")).toList());
  }

  @Test
  void graphLayerFromNodePositions() {
    // Positions come from node documents looked up by id rather than from edge geometry; with no
    // weight_field, the edges carry no weight tag.
    Map<String, List<Feature>> layers = graph("\"node_index\":\"mvt_nodes\",\"node_field\":\"id\","
        + "\"node_location\":\"location\",\"hops\":\"unbounded\",\"max_nodes\":3");
    List<Feature> edges = layers.get("graph");
    assertFeature(edges.get(0), LINE, new int[][] {{1984, 539, 2013, 539}},
        "_source", 1L, "_target", 2L, "reachable", true);
    assertFeature(edges.get(1), LINE, new int[][] {{2013, 539, 2043, 539}},
        "_source", 2L, "_target", 3L, "reachable", true);
    assertFeature(edges.get(3), LINE, new int[][] {{2043, 539, 2072, 539}},
        "_source", 3L, "_target", 4L, "reachable", false);
    // max_nodes 3 is below the four nodes, so the graph reports itself truncated; dropping the cap
    // clears the flag.
    assertEquals(true, layers.get("meta").get(0).tags().get("graph.truncated"));
    Map<String, Object> meta = graph("\"node_index\":\"mvt_nodes\",\"node_field\":\"id\","
        + "\"node_location\":\"location\",\"hops\":\"unbounded\"").get("meta").get(0).tags();
    assertEquals(false, meta.get("graph.truncated"));
  }

  private static void assertBadRequest(String path, String body, String reason) {
    Response response = request(body == null ? "GET" : "POST", path, body);
    assertEquals(400, response.status(), response.body());
    assertTrue(response.body().contains(reason), response.body());
  }

  @Test
  void badTilesAndOptionsAnswer400() {
    // At zoom 3 the valid columns are 0 to 7, so 8 is rejected; zoom 30 is out of range; a
    // non-numeric column surfaces the number parser's message.
    assertBadRequest("/mvt_flights/_mvt/position/3/8/0", null,
        "[3/8/0] is not a tile: at zoom 3 the world is 8 tiles across");
    assertBadRequest("/mvt_flights/_mvt/position/30/0/0", null, "[30/0/0] is not a tile");
    assertBadRequest("/mvt_flights/_mvt/position/8/x/84", null, "For input string");
    String tile = "/mvt_flights/_mvt/position" + TILE;
    assertBadRequest(tile, "{\"size\":-1}", "[size] must be between 0 and 100000, but was [-1]");
    assertBadRequest(tile, "{\"grid_precision\":9}",
        "[grid_precision] must be between 0 and 8, but was [9]");
    assertBadRequest(tile, "{\"extent\":0}", "[extent] must be between 1 and 65536, but was [0]");
    assertBadRequest(tile, "{\"colour\":1}", "unknown field [colour]");
    // A graph with neither geometry_field nor node positions has no way to place its edges.
    assertBadRequest(tile, "{\"graph\":{\"field\":\"edge\"}}",
        "[graph] needs somewhere to get positions from");
    assertBadRequest(tile, "{\"graph\":{\"field\":\"edge\",\"geometry_field\":\"geom\",\"hops\":0}}",
        "[hops] must be at least 1, or");
    String roads = "/mvt_roads/_mvt/geom" + TILE;
    // Without grid_precision 0, the default grid runs geotile_grid on the geo_shape field geom and
    // fails before the graph is built. The next request turns the grid off so that it reaches the
    // check on cost, which is a long field.
    assertBadRequest(roads, "{\"graph\":{\"field\":\"edge\",\"geometry_field\":\"geom\"}}",
        "Field [geom] of type [geo_shape] is not supported for aggregation [geotile_grid]");
    assertBadRequest(roads, "{\"grid_precision\":0,\"graph\":{\"field\":\"cost\","
        + "\"geometry_field\":\"geom\",\"source\":1}}", "[cost] is no [graph_edge] field of [mvt_roads]");
  }

  /** One decoded feature: its geometry type, its parts as x,y runs, and its tags. */
  record Feature(int type, List<int[]> parts, Map<String, Object> tags) {}

  /** Decodes an MVT tile (protobuf) into its layers' features. */
  static Map<String, List<Feature>> decode(byte[] tile) {
    // LinkedHashMap keeps layers in the order they appear in the tile, which the layer order
    // assertions depend on.
    Map<String, List<Feature>> layers = new LinkedHashMap<>();
    Pb reader = new Pb(tile, 0, tile.length);
    while (reader.more()) {
      // Each top-level entry must be a layer: field 3 with the length-delimited wire type 2.
      assertEquals(3 << 3 | 2, reader.varint());
      Pb layer = reader.sub();
      String name = null;
      List<String> keys = new ArrayList<>();
      List<Object> values = new ArrayList<>();
      List<Pb> features = new ArrayList<>();
      // Features are kept as raw sub-readers and decoded only after the whole layer has been read,
      // because their tags index into keys and values that can come later in the layer.
      while (layer.more()) {
        int field = (int) layer.varint() >> 3;
        switch (field) {
          case 1 -> name = layer.string();
          case 2 -> features.add(layer.sub());
          case 3 -> keys.add(layer.string());
          case 4 -> values.add(value(layer.sub()));
          // Field 5 is the extent and must be 4096; any other field is taken as the version, which
          // must be 2.
          case 5 -> assertEquals(4096, layer.varint());
          default -> assertEquals(2, layer.varint());
        }
      }
      List<Feature> decoded = new ArrayList<>();
      for (Pb feature : features) {
        int type = 0;
        List<int[]> parts = new ArrayList<>();
        Map<String, Object> tags = new LinkedHashMap<>();
        while (feature.more()) {
          // The cast applies before the shift, and shifting by 3 drops the wire type so that only
          // the field number remains; field 3 is the geometry type.
          int field = (int) feature.varint() >> 3;
          if (field == 3) {
            type = (int) feature.varint();
            continue;
          }
          // Only tags (field 2) and geometry (field 4) may follow; a feature id (field 1) fails
          // the test.
          assertTrue(field == 2 || field == 4, "no feature ids");
          Pb packed = feature.sub();
          // Tags are packed pairs of indexes into this layer's keys and values lists.
          while (field == 2 && packed.more()) {
            tags.put(keys.get((int) packed.varint()), values.get((int) packed.varint()));
          }
          // The cursor starts at 0 for each geometry field and moves by each delta, so the stored
          // coordinates are absolute.
          int x = 0;
          int y = 0;
          while (field == 4 && packed.more()) {
            int command = (int) packed.varint();
            List<Integer> part = new ArrayList<>();
            // In a command integer, the low 3 bits are the id and the rest are the repeat count;
            // ClosePath (7) takes no parameters. For example, 9 is a single MoveTo followed by two
            // zigzag deltas.
            for (int i = (command & 7) == 7 ? 0 : command >> 3; i > 0; i--) {
              part.add(x += zigZag(packed.varint()));
              part.add(y += zigZag(packed.varint()));
            }
            // MoveTo starts a new part and LineTo appends its points to the latest part; ClosePath
            // adds nothing, so ring parts never repeat their first point.
            if ((command & 7) == 1) {
              parts.add(part.stream().mapToInt(Integer::intValue).toArray());
            } else if ((command & 7) == 2) {
              int[] last = parts.remove(parts.size() - 1);
              parts.add(java.util.stream.IntStream.concat(java.util.Arrays.stream(last),
                  part.stream().mapToInt(Integer::intValue)).toArray());
            }
          }
        }
        decoded.add(new Feature(type, parts, tags));
      }
      layers.put(name, decoded);
    }
    return layers;
  }

  /**
   * Value fields are read as follows: 1 is a string, 3 a little-endian 64-bit double, 6 a zigzag
   * integer, 7 a boolean, and anything else a plain varint returned as a Long.
   */
  private static Object value(Pb value) {
    int field = (int) value.varint() >> 3;
    return switch (field) {
      case 1 -> value.string();
      case 3 -> Double.longBitsToDouble(value.fixed64());
      case 6 -> (long) zigZag(value.varint());
      case 7 -> value.varint() == 1;
      default -> value.varint();
    };
  }

  /**
   * ZigZag maps 0, 1, 2, 3, 4 back to 0, -1, 1, -2, 2; for example, 3 gives 1 ^ -1 = -2.
   */
  private static int zigZag(long value) {
    return (int) ((value >>> 1) ^ -(value & 1));
  }

  /** A protobuf reader over bytes [at, end). */
  private static final class Pb {
    private final byte[] bytes;
    private final int end;
    /**
     * Next byte to read; every read moves it forward, and the reader is finished when it reaches
     * end.
     */
    private int at;

    Pb(byte[] bytes, int at, int end) {
      this.bytes = bytes;
      this.at = at;
      this.end = end;
    }

    boolean more() {
      return at < end;
    }

    /**
     * Each byte carries seven payload bits, least significant group first; for example, 0xAC 0x02
     * gives 0x2C | 2<<7 = 300.
     */
    long varint() {
      long value = 0;
      for (int shift = 0; ; shift += 7) {
        byte b = bytes[at++];
        value |= (long) (b & 0x7f) << shift;
        // A signed byte is non-negative exactly when its continuation bit is clear, which ends the
        // number.
        if (b >= 0) {
          return value;
        }
      }
    }

    /**
     * Little-endian: byte i supplies bits 8i to 8i+7.
     */
    long fixed64() {
      long value = 0;
      for (int i = 0; i < 8; i++) {
        value |= (bytes[at++] & 0xffL) << (8 * i);
      }
      return value;
    }

    /**
     * Reads a length prefix, moves this reader past the payload and returns a separate reader over
     * just that payload, so the two are consumed independently.
     */
    Pb sub() {
      int length = (int) varint();
      at += length;
      return new Pb(bytes, at - length, at);
    }

    /**
     * Reads a length-prefixed field and decodes its bytes as UTF-8.
     */
    String string() {
      Pb s = sub();
      return new String(bytes, s.at, s.end - s.at, StandardCharsets.UTF_8);
    }
  }
}
