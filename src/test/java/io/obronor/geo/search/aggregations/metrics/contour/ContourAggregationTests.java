/*
 * Checks the contour aggregation, which turns the density of points, or a measured value, into
 * nested bands of polygons, rendered either as a GeoJSON FeatureCollection or as a BandCollection
 * of base64 WKB. createIndices runs once and fills a shared index with three identical documents
 * and one set apart, giving two occupied cells. Most tests go through search and contour, then
 * pick features, properties and shell extents out of the parsed JSON. One test parses the
 * typed-keys rendering back through ParsedAggregations, one builds its own ring-shaped index, one
 * calls MarchingSquares.trace directly, and optionErrors checks the 400 messages for invalid
 * options.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.GeoPlugin;
import io.obronor.geo.NodeTestCase;
import io.skylite.core.aggregations.ParsedAggregations;
import io.skylite.core.xcontent.JsonXContentParser;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContourAggregationTests extends NodeTestCase {

  @BeforeAll
  static void createIndices() {
    // One mapping serves every test: location (geo_point) and xy (point) are the point fields,
    // plan (shape) is the shape field, and pm25 is the measured value.
    put("/contour_sensors", "{\"mappings\":{\"properties\":{\"location\":{\"type\":\"geo_point\"},"
        + "\"pm25\":{\"type\":\"double\"},\"xy\":{\"type\":\"point\"},"
        + "\"plan\":{\"type\":\"shape\"}}}}");
    // The three identical documents weigh one cell three times as much as the fourth, which is why
    // properties report two cells.
    for (int i = 0; i < 3; i++) {
      doc("{\"location\":{\"lat\":52.37,\"lon\":4.90},\"pm25\":10,\"xy\":[0,0],"
          + "\"plan\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[2,0],[2,2],[0,2],[0,0]]]}}");
    }
    doc("{\"location\":{\"lat\":52.40,\"lon\":4.95},\"pm25\":2,\"xy\":[30,30],"
        + "\"plan\":{\"type\":\"Point\",\"coordinates\":[30,30]}}");
  }

  private static void put(String path, String body) {
    assertEquals(200, request("PUT", path, body).status());
  }

  private static void doc(String source) {
    assertEquals(201, request("POST", "/contour_sensors/_doc", source).status());
  }

  private static Response search(String contour) {
    // typed_keys prefixes each aggregation's name with its type, so the result is keyed
    // contour#hot rather than hot.
    return request("POST", "/contour_sensors/_search?typed_keys",
        "{\"size\":0,\"aggs\":{\"hot\":{\"contour\":" + contour + "}}}");
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> contour(String contour) {
    Response response = search(contour);
    assertEquals(200, response.status(), response.body());
    return (Map<String, Object>)
        ((Map<String, Object>) response.json().get("aggregations")).get("contour#hot");
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> features(Map<String, Object> contour) {
    return (List<Map<String, Object>>) contour.get("features");
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> properties(Map<String, Object> feature) {
    return (Map<String, Object>) feature.get("properties");
  }

  /**
   * Values go through Number because parsed JSON can hold an Integer or a Double for the same
   * field.
   */
  private static double number(Map<String, Object> map, String key) {
    return ((Number) map.get(key)).doubleValue();
  }

  /** The extent of a feature's first shell: min lon, max lon, min lat, max lat. */
  @SuppressWarnings("unchecked")
  private static double[] shell(Map<String, Object> feature) {
    // Coordinates are read as a MultiPolygon: polygons, then rings, then points as [x, y]; the
    // first ring of the first polygon is taken as the shell.
    List<List<List<List<Number>>>> polygons = (List<List<List<List<Number>>>>)
        ((Map<String, Object>) feature.get("geometry")).get("coordinates");
    // Starting each minimum at Double.MAX_VALUE and each maximum at its negative lets the first
    // vertex overwrite all four entries.
    double[] extent = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
    for (List<Number> xy : polygons.get(0).get(0)) {
      extent[0] = Math.min(extent[0], xy.get(0).doubleValue());
      extent[1] = Math.max(extent[1], xy.get(0).doubleValue());
      extent[2] = Math.min(extent[2], xy.get(1).doubleValue());
      extent[3] = Math.max(extent[3], xy.get(1).doubleValue());
    }
    return extent;
  }

  private static void assertExtent(double[] expected, double[] actual) {
    for (int i = 0; i < 4; i++) {
      assertEquals(expected[i], actual[i], 0.01, "extent " + i);
    }
  }

  @Test
  void densityOverGeoTiles() throws Exception {
    Map<String, Object> hot = contour("{\"field\":\"location\"}");
    assertEquals("FeatureCollection", hot.get("type"));
    // By default two bands come back: a 95 percent band and a 50 percent band.
    assertEquals(Map.of("bands", 2, "cells", 2, "resolution", 12), hot.get("properties"));
    Map<String, Object> f0 = properties(features(hot).get(0));
    // The 95 percent band sits at the lower density value, 6.88e-4, so it covers a wider extent
    // than the 50 percent band at 3.81e-3.
    assertEquals(6.88e-4, number(f0, "value"), 1e-6);
    assertEquals(95.0, number(f0, "percent"));
    assertEquals(3.82, number(f0, "count"), 0.01);
    assertExtent(new double[] {4.61, 5.18, 52.18, 52.53}, shell(features(hot).get(0)));
    Map<String, Object> f1 = properties(features(hot).get(1));
    assertEquals(3.81e-3, number(f1, "value"), 1e-5);
    assertEquals(List.of(50.0, 1, 1.0), List.of(f1.get("percent"), f1.get("index"), f1.get("ramp")));
    assertExtent(new double[] {4.74, 5.05, 52.26, 52.46}, shell(features(hot).get(1)));

    // The GeoJSON result parses back on the client.
    String body = search("{\"field\":\"location\"}").body();
    // The aggregations object is cut out of the raw body: the key "aggregations": is 15 characters
    // long, and the last character, the body's closing brace, is dropped. This works only while
    // aggregations is the last key in the response.
    Contour parsed = new ParsedAggregations(new GeoPlugin().getAggregations())
        .parse(new JsonXContentParser(body.substring(body.indexOf("\"aggregations\":") + 15,
            body.length() - 1).getBytes()))
        .get("hot");
    assertEquals(2, parsed.bands().size());
    assertEquals(95.0, parsed.bands().get(0).percent());
    assertEquals(2, parsed.bands().get(0).polygons().get(0).length); // a shell and a hole

    // With value_field the bands threshold pm25 at the given levels rather than at proportions of
    // documents. A single level 5 gives one band with index 0 and ramp 0.0.
    Map<String, Object> measured =
        contour("{\"field\":\"location\",\"value_field\":\"pm25\",\"levels\":[5]}");
    Map<String, Object> band = properties(features(measured).get(0));
    assertEquals(Map.of("value", 5.0, "index", 0, "ramp", 0.0), Map.of("value", band.get("value"),
        "index", band.get("index"), "ramp", band.get("ramp")));
    assertEquals(3.82, number(band, "count"), 0.01);
    assertExtent(new double[] {4.57, 5.19, 52.16, 52.54}, shell(features(measured).get(0)));
  }

  @Test
  @SuppressWarnings("unchecked")
  void wkbBandsKeepTheirProperties() {
    Map<String, Object> hot = contour("{\"field\":\"location\",\"format\":\"wkb\"}");
    assertEquals("BandCollection", hot.get("type"));
    assertEquals(Map.of("bands", 2, "cells", 2, "resolution", 12), hot.get("properties"));
    Map<String, Object> band = ((List<Map<String, Object>>) hot.get("bands")).get(1);
    // The band at index 1 is the 50 percent band, and it keeps its percent next to its WKB bytes.
    byte[] wkb = Base64.getDecoder().decode((String) band.get("wkb"));
    assertEquals(List.of(1, 6), List.of((int) wkb[0], (int) wkb[1])); // little-endian MultiPolygon
    assertEquals(50.0, band.get("percent"));
  }

  @Test
  void densityOverPlanarCells() {
    // On a planar point field cell_size sets the grid instead of a tile precision, and the
    // reported resolution is 0; percent [50] asks for a single band.
    Map<String, Object> points = contour("{\"field\":\"xy\",\"cell_size\":5,\"percent\":[50]}");
    assertEquals(Map.of("bands", 1, "cells", 2, "resolution", 0), points.get("properties"));
    assertExtent(new double[] {-7.5, 12.5, -7.5, 12.5}, shell(features(points).get(0)));
    // The count is fractional, 2.42, rather than the 3 or 4 raw documents.
    assertEquals(2.42, number(properties(features(points).get(0)), "count"), 0.01);
    // A shape counts at its centroid, (1, 1), in the same 5-wide cell as the point (0, 0).
    Map<String, Object> shapes = contour("{\"field\":\"plan\",\"cell_size\":5,\"percent\":[50]}");
    assertEquals(features(points), features(shapes));
  }

  @Test
  @SuppressWarnings("unchecked")
  void lowerBandKeepsWhatLiesInTheHigherBandsHoles() {
    // Three points in each cell of a square ring and in its centre cell: at level 2 the ring has a
    // hole holding the centre, at 0.5 a wider ring with a narrower hole and a centre island.
    StringBuilder points = new StringBuilder();
    // Over the 5 by 5 block of unit cells from -2 to 2, the cells at Chebyshev distance 2 form the
    // 16-cell ring and (0, 0) is the centre. That is 17 cells, each given three points at its
    // midpoint (offset 0.5), 51 points in all.
    for (int x = -2; x <= 2; x++) {
      for (int y = -2; y <= 2; y++) {
        if (Math.max(Math.abs(x), Math.abs(y)) == 2 || x == 0 && y == 0) {
          points.append(String.format(",[%s,%s]", x + 0.5, y + 0.5).repeat(3));
        }
      }
    }
    put("/contour_rings", "{\"mappings\":{\"properties\":{\"xy\":{\"type\":\"point\"}}}}");
    // All 51 points go into one document with id all, as an array of [x, y] pairs; substring(1)
    // drops the leading comma.
    assertEquals(201, request("PUT", "/contour_rings/_doc/all",
        "{\"xy\":[" + points.substring(1) + "]}").status());
    // Both levels, 0.5 and 2, lie below the 3 points each occupied cell holds.
    Response response = request("POST", "/contour_rings/_search", "{\"size\":0,\"aggs\":{\"c\":"
        + "{\"contour\":{\"field\":\"xy\",\"cell_size\":1,\"bandwidth\":0,\"levels\":[0.5,2]}}}}");
    assertEquals(200, response.status(), response.body());
    // Feature 0 is the band at level 0.5.
    Map<String, Object> low = features((Map<String, Object>)
        ((Map<String, Object>) response.json().get("aggregations")).get("c")).get(0);
    // The outer strip, the inner strip round the higher band's hole, and the centre ring: each a
    // shell with one hole.
    List<List<?>> polygons =
        (List<List<?>>) ((Map<String, Object>) low.get("geometry")).get("coordinates");
    // Each of the three polygons has two rings, a shell and one hole.
    assertEquals(List.of(2, 2, 2), polygons.stream().map(List::size).toList());
  }

  @Test
  void marchingSquaresWalksAChainThatMeetsTheBorderWhole() {
    // The inside column touches the bottom border; the chain's first segment in scan order lies
    // mid-chain.
    double[] field = {0, 0, 0, 0, 1, 0, 0, 1, 0};
    List<double[]> rings = MarchingSquares.trace(field, 3, 3, 0.5);
    assertEquals(1, rings.size());
    // The ring is a flat list of x, y pairs: (1.5, 2), (1.5, 1), (1, 0.5), (0.5, 1), (0.5, 2),
    // then (1.5, 2) again, closing it. The y = 2 points lie on the border row.
    assertEquals(List.of(1.5, 2.0, 1.5, 1.0, 1.0, 0.5, 0.5, 1.0, 0.5, 2.0, 1.5, 2.0),
        java.util.Arrays.stream(rings.get(0)).boxed().toList());
  }

  @Test
  void optionErrors() {
    // Each refusal ties an option to the field type or mode: geo_point fields take precision,
    // point fields need cell_size, value_field needs levels, size must lie in 1..1048576, and
    // format must be geojson or wkb.
    assertRefused("{\"field\":\"location\",\"cell_size\":1}",
        "[hot] takes [precision] rather than [cell_size] on a [geo_point] field, because its cells "
            + "are tiles");
    assertRefused("{\"field\":\"xy\"}", "[hot] needs a [cell_size] when contouring a [point] field");
    assertRefused("{\"field\":\"location\",\"value_field\":\"pm25\"}",
        "[hot] needs [levels] when contouring [value_field]: a proportion of documents is not a "
            + "meaningful way to threshold a measured value");
    assertRefused("{\"field\":\"location\",\"size\":0}",
        "[size] must be between 1 and 1048576, but was [0]");
    assertRefused("{\"field\":\"location\",\"format\":\"png\"}",
        "[format] must be one of [geojson, wkb], but was [png]");
  }

  /**
   * The message check is a substring match, so the body may wrap the text in more error detail.
   */
  private static void assertRefused(String contour, String message) {
    Response refused = search(contour);
    assertEquals(400, refused.status(), refused.body());
    assertTrue(refused.body().contains(message), refused.body());
  }
}
