/*
 * Tests graph building, graph statistics and shortest routes over a small directed network, where
 * each edge is a document with a graph_edge field and an integral cost. The roads helper creates
 * an index holding four edges. rt_roads and rt_flights are made once for all tests, while tests
 * that count builds, stats or writes make their own copy so other tests cannot change their
 * numbers. Build results are read from a per-shard summary, and errors are checked by status and
 * by the exact reason text.
 */
package io.obronor.geo.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.obronor.geo.NodeTestCase;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Graph build, graph stats and route on the roads network (jobs.md § 2–4). */
class RoutingTests extends NodeTestCase {

  /** The roads network under that name: 1→2 (5), 2→3 (5), 1→3 (20), 3→4 (10). */
  static void roads(String index) {
    // free is a long without doc values and geom is a geo_shape; both exist only to be refused as
    // weight fields.
    request("PUT", "/" + index, "{\"mappings\":{\"properties\":{\"edge\":{\"type\":\"graph_edge\"},"
        + "\"cost\":{\"type\":\"long\"},\"free\":{\"type\":\"long\",\"doc_values\":false},"
        + "\"geom\":{\"type\":\"geo_shape\"}}}}");
    long[][] edges = {{1, 2, 5}, {2, 3, 5}, {1, 3, 20}, {3, 4, 10}};
    for (long[] e : edges) {
      // The id joins source and target, so edge 1→2 is stored as e12; the cost is the third entry
      // of the array.
      request("PUT", "/" + index + "/_doc/e" + e[0] + e[1], "{\"edge\":{\"source\":" + e[0]
          + ",\"target\":" + e[1] + "},\"cost\":" + e[2] + ",\"free\":1}");
    }
  }

  @BeforeAll
  static void setUp() {
    roads("rt_roads");
    request("PUT", "/rt_flights",
        "{\"mappings\":{\"properties\":{\"altitude\":{\"type\":\"long\"}}}}");
  }

  /**
   * Asserts 200, showing the body on failure, and returns the parsed JSON.
   */
  private static Map<String, Object> ok(Response response) {
    assertEquals(200, response.status(), response.body());
    return response.json();
  }

  private static void fails(Response response, int status, String reason) {
    assertEquals(status, response.status(), response.body());
    // The reason is read from the top-level error object and compared in full.
    assertEquals(reason, ((Map<?, ?>) response.json().get("error")).get("reason"));
  }

  @Test
  void buildsOnceUntilTheNextWrite() {
    roads("rt_build");
    String build = "/rt_build/_graph/build?field=edge&weight_field=cost";
    // A single shard builds from scratch: the four edge documents give four nodes and four graph
    // edges.
    Map<String, Object> first = ok(request("POST", build, null));
    assertEquals(Map.of("total", 1, "successful", 1, "failed", 0), first.get("_shards"));
    assertEquals(List.of(1, 0, 4, 4, 4, 4, 1.0), List.of(first.get("built"),
        first.get("already_built"), first.get("nodes"), first.get("edge_documents"),
        first.get("graph_edges"), first.get("hierarchy_edges"), first.get("fill_in")));
    // A second build with no write in between finds the graph current, so nothing is built and
    // took is 0ms. The human flag adds the readable took field.
    Map<String, Object> again = ok(request("POST", build + "&human", null));
    assertEquals(List.of(0, 1, 0, "0ms"), List.of(again.get("built"), again.get("already_built"),
        again.get("took_in_millis"), again.get("took")));
    // Writing edge 4→5 adds node 5 and a fifth edge, so the next build runs again.
    request("PUT", "/rt_build/_doc/e45", "{\"edge\":{\"source\":4,\"target\":5},\"cost\":1}");
    Map<String, Object> rebuilt = ok(request("POST", build, null));
    assertEquals(List.of(1, 5, 5), List.of(rebuilt.get("built"), rebuilt.get("nodes"),
        rebuilt.get("graph_edges")));
  }

  @Test
  void statsCountBuildsThenHits() {
    roads("rt_stats");
    // Before any build every counter is zero, and with human formatting disk reads 0b.
    Map<String, Object> graph = Map.of("disk_in_bytes", 0, "disk", "0b",
        "adjacency", Map.of("segments_held", 0, "builds", 0, "hits", 0),
        "routing", Map.of("hierarchy_builds", 0, "customizations", 0));
    assertEquals(Map.of("graph", graph), ok(get("/rt_stats/_graph/stats?human")));
    ok(request("POST", "/rt_stats/_graph/build?field=edge&weight_field=cost", null));
    // After one build and one route, the route counts as one adjacency hit and one customization,
    // and the graph now uses disk space.
    ok(get("/rt_stats/_route?field=edge&weight_field=cost&from=1&to=4"));
    Map<?, ?> after = (Map<?, ?>) ok(get("/rt_stats/_graph/stats")).get("graph");
    assertEquals(Map.of("segments_held", 1, "builds", 1, "hits", 1), after.get("adjacency"));
    assertEquals(Map.of("hierarchy_builds", 1, "customizations", 1), after.get("routing"));
    assertEquals(true, ((Number) after.get("disk_in_bytes")).longValue() > 0);
  }

  @Test
  void routesTheCheapestWayAlongTheEdges() {
    // 1→2→3→4 costs 5+5+10 = 20, cheaper than 1→3→4 at 20+10 = 30. Edges are directed, so a route
    // from 4 to 1 is not found.
    assertEquals(Map.of("found", true, "cost", 20, "nodes", List.of(1, 2, 3, 4)),
        ok(get("/rt_roads/_route?field=edge&weight_field=cost&from=1&to=4")));
    String body = "{\"field\":\"edge\",\"weight_field\":\"cost\",\"from\":4,\"to\":1}";
    assertEquals(Map.of("found", false, "cost", 0, "nodes", List.of()),
        ok(request("POST", "/rt_roads/_route", body)));
    // The query parameters from and to override the body's 4 and 1. The route 1→2→3 at cost 10
    // beats the direct edge 1→3 at 20.
    assertEquals(Map.of("found", true, "cost", 10, "nodes", List.of(1, 2, 3)),
        ok(request("POST", "/rt_roads/_route?from=1&to=3", body)));
  }

  @Test
  void buildChecksItsFields() {
    String build = "/rt_roads/_graph/build?";
    // A missing weight_field or field fails validation with 400 before any shard runs.
    fails(request("POST", build + "field=edge", null), 400,
        "Validation Failed: 1: a [weight_field] naming the cost field is required;");
    fails(request("POST", build + "weight_field=cost", null), 400,
        "Validation Failed: 1: a [field] naming the graph_edge field is required;");
    // A non-graph field fails on the shard instead. The answer is 400, and the shard summary lists
    // the one failure with its index and reason.
    Map<String, Object> failure = Map.of("shard", 0, "index", "rt_roads", "status", "BAD_REQUEST",
        "reason", Map.of("type", "illegal_argument_exception",
            "reason", "[cost] is [long], not a [graph_edge] field describing a network"));
    Response wrongType = request("POST", build + "field=cost&weight_field=cost", null);
    assertEquals(400, wrongType.status());
    assertEquals(Map.of("total", 1, "successful", 0, "failed", 1, "failures", List.of(failure)),
        wrongType.json().get("_shards"));
    // Each case is {weight field, expected shard reason}: a non-integral type, a field without doc
    // values, and a field that does not exist.
    for (String[] weight : new String[][] {
        {"geom", "[geom] is [geo_shape]; edge costs must be an integral type "
            + "[long, integer, short, byte]"},
        {"free", "[free] has no doc values, so edge costs cannot be read from it"},
        {"toll", "no field [toll] in [rt_roads] to take edge costs from"}}) {
      Map<?, ?> shards = (Map<?, ?>) request("POST", build + "field=edge&weight_field="
          + weight[0], null).json().get("_shards");
      assertEquals(weight[1], ((Map<?, ?>) ((Map<?, ?>) ((List<?>) shards.get("failures"))
          .get(0)).get("reason")).get("reason"));
    }
  }

  @Test
  void buildOverTwoIndicesFailsOnlyTheOneWithoutTheNetwork() {
    // Over two indices the request still answers 200: rt_roads builds its four nodes while
    // rt_flights fails on its own shard.
    Map<String, Object> both =
        ok(request("POST", "/rt_roads,rt_flights/_graph/build?field=edge&weight_field=cost", null));
    Map<?, ?> shards = (Map<?, ?>) both.get("_shards");
    assertEquals(List.of(2, 1, 1), List.of(shards.get("total"), shards.get("successful"),
        shards.get("failed")));
    Map<?, ?> failure = (Map<?, ?>) ((List<?>) shards.get("failures")).get(0);
    assertEquals("rt_flights", failure.get("index"));
    assertEquals("no field [edge] in [rt_flights]",
        ((Map<?, ?>) failure.get("reason")).get("reason"));
    assertEquals(4, both.get("nodes"));
    // An index that does not exist fails the whole request with 404.
    fails(request("POST", "/rt_nope/_graph/build?field=edge&weight_field=cost", null), 404,
        "no such index [rt_nope]");
  }

  @Test
  void routeFailsOnWrongFieldsAndFindsNothingFromUnknownNodes() {
    String route = "/rt_roads/_route?weight_field=cost&from=1&to=4&field=";
    fails(get(route + "cost"), 400,
        "[cost] is [long], not a [graph_edge] field describing a network");
    fails(get(route + "road"), 400, "no field [road] in [rt_roads]");
    // A missing to is caught by validation. An unknown body field is rejected by the parser, which
    // gives its position.
    fails(get("/rt_roads/_route?field=edge&weight_field=cost&from=1"), 400,
        "Validation Failed: 1: a [to] node is required;");
    fails(request("POST", "/rt_roads/_route", "{\"field\":\"edge\",\"hops\":1}"), 400,
        "[1:17] [route] unknown field [hops]");
    // Node 99 is not in the network, so no route is found. A route whose from equals its to costs
    // 0 and holds only that node.
    assertEquals(Map.of("found", false, "cost", 0, "nodes", List.of()),
        ok(get("/rt_roads/_route?field=edge&weight_field=cost&from=1&to=99")));
    assertEquals(Map.of("found", true, "cost", 0, "nodes", List.of(2)),
        ok(get("/rt_roads/_route?field=edge&weight_field=cost&from=2&to=2")));
  }
}
