/*
 * Checks the road_distance query over HTTP against indices built once in setUp: rd_roads holds a
 * weighted network of four edges, and rd_shops holds three shops placed on its nodes. Each test
 * runs a search and either compares the sorted hit ids or expects a 400 whose body holds a given
 * message. From node 1 the distances are 5 to node 2, 10 to node 3 (via node 2, not the direct
 * edge of 20) and 20 to node 4.
 */
package io.obronor.geo.search.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.NodeTestCase;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The road_distance query over the network's own index and over a graph_index (jobs.md § 5). */
class RoadDistanceQueryTests extends NodeTestCase {

  @BeforeAll
  static void setUp() {
    // ratio is mapped but never set; it only gives refusesWrongFieldTypes a double weight field to
    // reject.
    request("PUT", "/rd_roads", "{\"mappings\":{\"properties\":{\"edge\":{\"type\":\"graph_edge\"},"
        + "\"cost\":{\"type\":\"long\"},\"ratio\":{\"type\":\"double\"}}}}");
    // Each row is source, target, cost, and the id joins the two node numbers, so {1, 2, 5}
    // becomes document e12.
    for (long[] e : new long[][] {{1, 2, 5}, {2, 3, 5}, {1, 3, 20}, {3, 4, 10}}) {
      request("PUT", "/rd_roads/_doc/e" + e[0] + e[1], "{\"edge\":{\"source\":" + e[0]
          + ",\"target\":" + e[1] + "},\"cost\":" + e[2] + "}");
    }
    request("PUT", "/rd_shops", "{\"mappings\":{\"properties\":{\"node\":{\"type\":\"long\"},"
        + "\"name\":{\"type\":\"keyword\"}}}}");
    // Node 9 is not part of the network, so no search in these tests reaches s3.
    String[][] shops = {{"s1", "2", "Bakery"}, {"s2", "4", "Garage"}, {"s3", "9", "Kiosk"}};
    for (String[] s : shops) {
      request("PUT", "/rd_shops/_doc/" + s[0], "{\"node\":" + s[1] + ",\"name\":\"" + s[2] + "\"}");
    }
  }

  private static Response search(String index, String options) {
    return request("POST", "/" + index + "/_search", "{\"query\":{\"road_distance\":{"
        + "\"field\":\"edge\",\"weight_field\":\"cost\"," + options + "}}}");
  }

  /**
   * Sorting makes the assertions ignore hit order; a status other than 200 fails with the body as
   * the message.
   */
  private static List<String> ids(Response response) {
    assertEquals(200, response.status(), response.body());
    List<String> ids = new ArrayList<>();
    for (Object hit : (List<?>) ((Map<?, ?>) response.json().get("hits")).get("hits")) {
      ids.add((String) ((Map<?, ?>) hit).get("_id"));
    }
    ids.sort(null);
    return ids;
  }

  /** Fails with 400, the message somewhere in the error's reason chain. */
  private static void fails(Response response, String message) {
    assertEquals(400, response.status(), response.body());
    assertTrue(response.body().contains(message), response.body());
  }

  @Test
  void matchesTheEdgesWhoseSourceIsWithinReach() {
    // Max 5 reaches nodes 1 and 2, and node 2 sits exactly at 5, so the bound is inclusive. The
    // edges starting at those nodes match; e34 starts at node 3, which is at distance 10.
    assertEquals(List.of("e12", "e13", "e23"), ids(search("rd_roads", "\"source\":1,\"max\":5")));
    assertEquals(List.of("e12", "e13", "e23", "e34"), ids(search("rd_roads", "\"source\":1")));
    // A source outside the network matches nothing rather than failing.
    assertEquals(List.of(), ids(search("rd_roads", "\"source\":9")));
  }

  @Test
  void matchesTheDocumentsOfAnotherIndexByTheirNode() {
    String graph = ",\"graph_index\":\"rd_roads\",\"node_field\":\"node\"";
    // s1 on node 2 (distance 5) is within 10 and s2 on node 4 (distance 20) is not; at max 20 both
    // match.
    assertEquals(List.of("s1"), ids(search("rd_shops", "\"source\":1,\"max\":10" + graph)));
    assertEquals(List.of("s1", "s2"), ids(search("rd_shops", "\"source\":1,\"max\":20" + graph)));
    // Although s3 sits on node 9, source 9 is not in rd_roads, so nothing matches.
    assertEquals(List.of(), ids(search("rd_shops", "\"source\":9" + graph)));
    Response nested = request("POST", "/rd_shops/_search", "{\"query\":{\"bool\":{\"filter\":"
        + "[{\"road_distance\":{\"field\":\"edge\",\"weight_field\":\"cost\",\"source\":1,"
        + "\"max\":10" + graph + "}}]}}}");
    assertEquals(List.of("s1"), ids(nested));
  }

  @Test
  void refusesMissingOptionsAndNegativeMax() {
    fails(search("rd_roads", "\"max\":5"), "[road_distance] requires a [source]");
    fails(request("POST", "/rd_roads/_search",
        "{\"query\":{\"road_distance\":{\"weight_field\":\"cost\",\"source\":1}}}"),
        "[road_distance] requires a [field]");
    fails(search("rd_roads", "\"source\":1,\"max\":-1"),
        "[road_distance] [max] cannot be negative: -1");
    // Without node_field a graph_index search is refused outright.
    fails(search("rd_shops", "\"source\":1,\"graph_index\":\"rd_roads\""),
        "[road_distance] with a [graph_index] also requires a [node_field], since the searched "
            + "index has no network of its own to match against");
  }

  @Test
  void refusesWrongFieldTypes() {
    fails(request("POST", "/rd_roads/_search", "{\"query\":{\"road_distance\":{\"field\":\"cost\","
        + "\"weight_field\":\"cost\",\"source\":1}}}"),
        "[road_distance] needs a [graph_edge] field to describe the network, but [cost] is [long]");
    fails(request("POST", "/rd_roads/_search", "{\"query\":{\"road_distance\":{\"field\":\"edge\","
        + "\"weight_field\":\"ratio\",\"source\":1}}}"),
        "[road_distance] [ratio] is [double]; edge costs must be an integral type");
    fails(search("rd_shops", "\"source\":1,\"graph_index\":\"rd_roads\",\"node_field\":\"name\""),
        "[road_distance] [name] must be an integral type with doc values, but is [keyword]");
    fails(search("rd_shops", "\"source\":1,\"graph_index\":\"rd_shops\",\"node_field\":\"node\""),
        "no field [edge] in [rd_shops]");
  }
}
