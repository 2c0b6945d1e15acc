/*
 * Checks the geo_line and line metric aggregations, which join the points of matching documents
 * into one ordered line, and parses each typed-keys response back into a Line on the client.
 * createIndices runs once. It fills line_flights with three KL1 points ordered by seq and
 * @timestamp and one BA2 point, and creates line_untimed with no time field. The tests cover
 * sorting and sort-value rendering, planar points, what happens when more points match than size
 * allows, and the 400 messages for bad sort fields and sizes.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.GeoPlugin;
import io.obronor.geo.NodeTestCase;
import io.skylite.core.aggregations.Aggregations;
import io.skylite.core.aggregations.ParsedAggregations;
import io.skylite.core.xcontent.JsonXContentParser;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LineAggregationTests extends NodeTestCase {
  private static final double[] A = {4.89, 52.37};
  private static final double[] B = {5.00, 52.40};
  private static final double[] C = {5.20, 52.45};
  /**
   * The KL1 query ends in a comma because search splices it straight in before "aggs".
   */
  private static final String KL1 = "\"query\":{\"term\":{\"callsign\":\"KL1\"}},";

  @BeforeAll
  static void createIndices() {
    put("/line_flights", "{\"mappings\":{\"properties\":{\"position\":{\"type\":\"geo_point\"},"
        + "\"xy\":{\"type\":\"point\"},\"callsign\":{\"type\":\"keyword\"},"
        + "\"seq\":{\"type\":\"long\"},\"@timestamp\":{\"type\":\"date\"}}}}");
    flight("KL1", 52.37, 4.89, "0,0", 1, "10:00");
    flight("KL1", 52.40, 5.00, "10,5", 2, "10:05");
    flight("KL1", 52.45, 5.20, "20,0", 3, "10:10");
    flight("BA2", 51.47, -0.45, "-50,-10", 1, "10:00");
    put("/line_untimed", "{\"mappings\":{\"properties\":{\"position\":{\"type\":\"geo_point\"}}}}");
  }

  private static void put(String path, String body) {
    assertEquals(200, request("PUT", path, body).status());
  }

  private static void flight(String callsign, double lat, double lon, String xy, int seq,
      String time) {
    // xy is indexed as an "x,y" string, and each time becomes an ISO timestamp on a fixed day.
    assertEquals(201, request("POST", "/line_flights/_doc", "{\"callsign\":\"" + callsign
        + "\",\"position\":{\"lat\":" + lat + ",\"lon\":" + lon + "},\"xy\":\"" + xy
        + "\",\"seq\":" + seq + ",\"@timestamp\":\"2024-05-01T" + time + ":00Z\"}").status());
  }

  private static Response search(String index, String body) {
    return request("POST", "/" + index + "/_search?typed_keys", "{\"size\":0," + body + "}");
  }

  /** The typed-keys rendering, parsed back on the client. */
  private static Aggregations aggs(String body) throws Exception {
    Response response = search("line_flights", body);
    assertEquals(200, response.status(), response.body());
    String json = response.body();
    // Cuts out the aggregations object (15 characters of key, minus the closing brace) on the
    // assumption that it is the body's last key.
    return new ParsedAggregations(new GeoPlugin().getAggregations()).parse(new JsonXContentParser(
        json.substring(json.indexOf("\"aggregations\":") + 15, json.length() - 1).getBytes()));
  }

  private static void assertLine(Line line, double[][] coordinates, boolean complete, long count,
      int size) {
    assertEquals(coordinates.length, line.coordinates().length);
    for (int i = 0; i < coordinates.length; i++) {
      assertArrayEquals(coordinates[i], line.coordinates()[i], 1e-6);
    }
    assertEquals(complete, line.isComplete());
    assertEquals(count, line.totalCount());
    assertEquals(size, line.size());
  }

  private static void assertRefused(String index, String body, String message) {
    Response refused = search(index, body);
    assertEquals(400, refused.status(), refused.body());
    assertTrue(refused.body().contains(message), refused.body());
  }

  @Test
  void geoLineFollowsTheSortField() throws Exception {
    Line route = aggs(KL1 + "\"aggs\":{\"route\":{\"geo_line\":{\"point\":{\"field\":\"position\"},"
        + "\"sort\":\"seq\",\"include_sort\":true}}}").get("route");
    assertEquals("geo_line", route.getType());
    // Three points fit within the reported size of 1000, so the line is complete and totalCount is
    // 3.
    assertLine(route, new double[][] {A, B, C}, true, 3, 1000);
    assertEquals(List.of(1, 2, 3), route.sortValues());
    Line single = aggs("\"query\":{\"term\":{\"callsign\":\"BA2\"}},\"aggs\":{\"route\":"
        + "{\"geo_line\":{\"point\":{\"field\":\"position\"},\"sort\":\"seq\"}}}").get("route");
    assertLine(single, new double[][] {{-0.45, 51.47}}, true, 1, 1000);
    // Without include_sort, no sort values come back at all.
    assertNull(single.sortValues());
    // Without a sort, @timestamp orders the points; dates render in the sort's format.
    Line timed = aggs(KL1 + "\"aggs\":{\"route\":{\"geo_line\":{\"field\":\"position\","
        + "\"sort\":{\"field\":\"@timestamp\",\"format\":\"HH:mm\"},\"include_sort\":true}}}")
        .get("route");
    assertEquals(List.of("10:00", "10:05", "10:10"), timed.sortValues());
    // With no sort given, @timestamp orders the points and its values render in the default date
    // format with milliseconds; index 1 is 10:05.
    Line byDefault = aggs(KL1 + "\"aggs\":{\"route\":{\"geo_line\":{\"field\":\"position\","
        + "\"include_sort\":true}}}").get("route");
    assertEquals("2024-05-01T10:05:00.000Z", byDefault.sortValues().get(1));
  }

  @Test
  void lineFollowsPlanarPoints() throws Exception {
    Line plane = aggs(KL1 + "\"aggs\":{\"plane\":{\"line\":{\"point\":{\"field\":\"xy\"},"
        + "\"sort\":\"seq\"}}}").get("plane");
    assertEquals("line", plane.getType());
    assertLine(plane, new double[][] {{0, 0}, {10, 5}, {20, 0}}, true, 3, 1000);
  }

  @Test
  void overflowTruncatesOrSimplifies() throws Exception {
    // The string is left open so each case can append its own overflow and order options before
    // closing the braces.
    String route = KL1 + "\"aggs\":{\"route\":{\"geo_line\":{\"point\":{\"field\":\"position\"},"
        + "\"sort\":\"seq\",\"size\":2";
    // Truncating at size 2 keeps the first two points by seq, A and B. The line is marked
    // incomplete while totalCount still reports all 3 points.
    assertLine(aggs(route + ",\"overflow\":\"truncate\"}}}").get("route"),
        new double[][] {A, B}, false, 3, 2);
    // With no overflow given, the two-point line keeps the endpoints A and C.
    assertLine(aggs(route + "}}}").get("route"), new double[][] {A, C}, false, 3, 2);
    // In descending order, truncation keeps the two highest seq values, 3 and 2, so the line runs
    // C then B.
    Line highest = aggs(route + ",\"overflow\":\"truncate\",\"sort_order\":\"desc\","
        + "\"include_sort\":true}}}").get("route");
    assertLine(highest, new double[][] {C, B}, false, 3, 2);
    assertEquals(List.of(3, 2), highest.sortValues());
    assertRefused("line_flights", route + ",\"overflow\":\"drop\"}}}",
        "[overflow] must be one of [truncate, simplify], but was [drop]");
  }

  @Test
  void aLineNeedsANumericOrDateSortField() {
    // A keyword field cannot order points. In an index with none of @timestamp, timestamp or time
    // mapped, a missing sort is refused.
    assertRefused("line_flights", "\"aggs\":{\"route\":{\"geo_line\":{\"point\":{\"field\":"
        + "\"position\"},\"sort\":\"callsign\"}}}", "[route] cannot sort on field [callsign] of "
        + "type [keyword]; a line needs a numeric or date field to put its points in order");
    assertRefused("line_untimed", "\"aggs\":{\"route\":{\"geo_line\":{\"point\":{\"field\":"
        + "\"position\"}}}}", "[geo_line] aggregation [route] requires a [sort] field; none of "
        + "[@timestamp, timestamp, time] is mapped in this index");
  }

  @Test
  void sizeBelowTwoIsRefused() {
    // A line needs at least two points, so size 1 is refused.
    assertRefused("line_flights", "\"aggs\":{\"plane\":{\"line\":{\"point\":{\"field\":\"xy\"},"
        + "\"sort\":\"seq\",\"size\":1}}}", "[size] must be at least 2, but was [1]");
  }
}
