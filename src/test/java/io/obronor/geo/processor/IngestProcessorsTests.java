/*
 * Drives the ellipse, simplify and reproject ingest processors end to end. Each test registers a
 * pipeline through the REST API, indexes one document through it and reads the stored _source
 * back. Two indices are created once before all tests and shared by them: GEO maps geom and area
 * as geo_shape, XY maps them as shape. The ingest helper always writes id d, so each call replaces
 * the previous document in that index. Configuration errors are checked when a pipeline is stored,
 * and value errors when a document is indexed.
 */
package io.obronor.geo.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.NodeTestCase;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ellipse, simplify and reproject ingest processors, run by {@code ?pipeline=}. */
class IngestProcessorsTests extends NodeTestCase {
  private static final String GEO = "ingest_tests_geo";
  private static final String XY = "ingest_tests_xy";

  @BeforeAll
  static void indices() {
    // Each pair is {index name, field type}. Both geom and area get that type, so a processor may
    // write its result to either field.
    for (String[] index : new String[][] {{GEO, "geo_shape"}, {XY, "shape"}}) {
      String type = index[1];
      assertEquals(200, request("PUT", "/" + index[0], "{\"mappings\":{\"properties\":{"
          + "\"geom\":{\"type\":\"" + type + "\"},\"area\":{\"type\":\"" + type + "\"}}}}")
          .status());
    }
  }

  /**
   * Registers or replaces the pipeline under the id. The response body goes into the assertion
   * message, so a refusal shows the server's reason.
   */
  private static void pipeline(String id, String processor) {
    Response r = request("PUT", "/_ingest/pipeline/" + id, "{\"processors\":[" + processor + "]}");
    assertEquals(200, r.status(), r.body());
  }

  /** Indexes the document through the pipeline and returns its stored source. */
  private static Map<String, Object> ingest(String index, String pipeline, String doc) {
    // Integer division by 100 accepts any 2xx status (201 / 100 gives 2), so both a newly created
    // and an updated document pass.
    Response r = request("PUT", "/" + index + "/_doc/d?pipeline=" + pipeline, doc);
    assertEquals(2, r.status() / 100, r.body());
    return source(get("/" + index + "/_doc/d"));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> source(Response r) {
    assertEquals(200, r.status(), r.body());
    return (Map<String, Object>) r.json().get("_source");
  }

  /** The error of a request refused with 400, causes included. */
  private static String refused(Response r) {
    assertEquals(400, r.status(), r.body());
    return r.body();
  }

  /** Vertices of a WKT polygon's single ring, as {x, y} pairs. */
  private static double[][] ring(String wkt) {
    // Only a single-ring polygon is accepted. The prefix, the suffix and the absence of the ring
    // separator '), (' are checked before slicing.
    assertTrue(wkt.startsWith("POLYGON ((") && wkt.endsWith("))") && !wkt.contains("), ("), wkt);
    // Ten characters skip 'POLYGON ((' and two drop the closing '))'. For example, 'POLYGON ((1 2,
    // 3 4, 1 2))' leaves '1 2, 3 4, 1 2'.
    String[] vertices = wkt.substring(10, wkt.length() - 2).split(", ");
    double[][] out = new double[vertices.length][];
    for (int i = 0; i < vertices.length; i++) {
      String[] xy = vertices[i].split(" ");
      out[i] = new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])};
    }
    // A WKT ring is closed, so the last vertex must repeat the first.
    assertEquals(out[0][0], out[out.length - 1][0]);
    assertEquals(out[0][1], out[out.length - 1][1]);
    return out;
  }

  /**
   * Haversine great-circle distance in metres on a sphere of radius 6,371,008.7714 m. For example,
   * one degree of latitude along a meridian gives about 111,195 m.
   */
  private static double metres(double lon1, double lat1, double lon2, double lat2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6_371_008.7714 * Math.asin(Math.sqrt(h));
  }

  @Test
  void ellipseBecomesPolygon() {
    pipeline("ingest_tests_ell",
        "{\"ellipse\":{\"tag\":\"e\",\"description\":\"taken out by the host\",\"field\":\"area\","
            + "\"error_distance\":10,\"shape_type\":\"geo_shape\"}}");
    // The ellipse value gives the centre 13.4 52.5, then 2000, 1000 and 30. The loop below treats
    // 2000 and 1000 as bounds on vertex distance in metres.
    double[][] ring = ring((String) ingest(GEO, "ingest_tests_ell",
        "{\"area\":\"ELLIPSE(13.4 52.5 2000 1000 30)\"}").get("area"));
    // Every vertex must lie strictly between 999 m and 2001 m from the centre. The farthest must
    // reach 2000 m within 1 m, so the long axis is actually reached and not just bounded.
    double farthest = 0;
    for (double[] v : ring) {
      double d = metres(13.4, 52.5, v[0], v[1]);
      assertTrue(d > 999 && d < 2001, "vertex at " + d + " m");
      farthest = Math.max(farthest, d);
    }
    assertEquals(2000, farthest, 1);
  }

  @Test
  void simplifyKeepsInputFormat() {
    // The wiggles of 0.00001 degrees, about 1.1 m, are far below the tolerance of 100. Only the
    // two end points of the line survive.
    pipeline("ingest_tests_simp", "{\"simplify\":{\"field\":\"geom\",\"tolerance\":100}}");
    assertEquals(
        Map.of("type", "LineString",
            "coordinates", List.of(List.of(0.0, 0.0), List.of(0.004, 0.0))),
        ingest(GEO, "ingest_tests_simp", "{\"geom\":{\"type\":\"LineString\",\"coordinates\":"
            + "[[0,0],[0.001,0.00001],[0.002,0],[0.003,0.00001],[0.004,0]]}}").get("geom"));
    // The output keeps the input's form: GeoJSON in gives a GeoJSON map, and WKT in gives WKT with
    // coordinates written as doubles.
    assertEquals("LINESTRING (0.0 0.0, 0.004 0.0)", ingest(GEO, "ingest_tests_simp",
        "{\"geom\":\"LINESTRING (0 0, 0.001 0.00001, 0.004 0)\"}").get("geom"));
  }

  @Test
  void reprojectTo4326AndBack() {
    // No target_crs: it defaults to EPSG:4326.
    pipeline("ingest_tests_to4326",
        "{\"reproject\":{\"field\":\"geom\",\"source_crs\":\"EPSG:3857\"}}");
    // This EPSG:3857 point must land on lon 10, lat 50 within 1e-6 degrees.
    String point = (String) ingest(GEO, "ingest_tests_to4326",
        "{\"geom\":\"POINT (1113194.9079327357 6446275.841017158)\"}").get("geom");
    // Seven characters skip 'POINT (' and the last one drops ')', leaving 'x y' to split.
    String[] xy = point.substring(7, point.length() - 1).split(" ");
    assertEquals(10, Double.parseDouble(xy[0]), 1e-6, point);
    assertEquals(50, Double.parseDouble(xy[1]), 1e-6, point);

    // The second pipeline runs in the other direction and writes to a separate target_field. It
    // indexes into XY, whose area field is planar, and the GeoJSON input comes back as GeoJSON.
    pipeline("ingest_tests_to3857", "{\"reproject\":{\"field\":\"geom\",\"target_field\":\"area\","
        + "\"source_crs\":\"CRS:84\",\"target_crs\":\"EPSG:3857\",\"shape_type\":\"shape\"}}");
    Map<String, Object> source = ingest(XY, "ingest_tests_to3857",
        "{\"geom\":{\"type\":\"Point\",\"coordinates\":[10,50]}}");
    @SuppressWarnings("unchecked")
    List<Double> metres =
        (List<Double>) ((Map<String, Object>) source.get("area")).get("coordinates");
    // Back in metres, the point must match the first step's input within a millimetre, so the two
    // directions agree.
    assertEquals(1113194.9079, metres.get(0), 1e-3);
    assertEquals(6446275.8410, metres.get(1), 1e-3);
  }

  @Test
  void ensureIndexableDropsHolesThatBreakThePolygon() {
    // The outer square holds two holes that overlap between 200000 and 500000, so the polygon as
    // given is not a valid shape.
    String doc = "{\"geom\":\"POLYGON ((0 0, 1000000 0, 1000000 1000000, 0 1000000, 0 0),"
        + " (100000 100000, 500000 100000, 500000 500000, 100000 500000, 100000 100000),"
        + " (200000 200000, 600000 200000, 600000 600000, 200000 600000, 200000 200000))\"}";
    String options = "\"field\":\"geom\",\"source_crs\":\"EPSG:3857\"";
    pipeline("ingest_tests_as_is", "{\"reproject\":{" + options + "}}");
    // Without ensure_indexable the reprojected polygon is refused with 400 and nothing is stored
    // under h.
    refused(request("PUT", "/" + GEO + "/_doc/h?pipeline=ingest_tests_as_is", doc));
    pipeline("ingest_tests_indexable",
        "{\"reproject\":{" + options + ",\"ensure_indexable\":true}}");
    String polygon = (String) ingest(GEO, "ingest_tests_indexable", doc).get("geom");
    // With ensure_indexable the document is accepted. Splitting on '), (' counts the rings, so 2
    // means the outer ring and one hole remain.
    assertEquals(2, polygon.split("\\), \\(").length, polygon);
  }

  @Test
  void optionErrorsAreRefused() {
    // Each case is {processor body, text expected in the error}. Every case must fail when the
    // pipeline is stored, before any document is indexed.
    String[][] cases = {
      {"{\"simplify\":{\"field\":\"geom\",\"tolerance\":0}}",
          "[tolerance] must be a positive distance, but was [0]"},
      {"{\"simplify\":{\"field\":\"geom\"}}", "[tolerance] required property is missing"},
      {"{\"simplify\":{\"field\":\"geom\",\"tolerance\":\"abc\"}}",
          "[tolerance] must be a number, but was [abc]"},
      {"{\"simplify\":{\"field\":\"geom\",\"tolerance\":1,\"shape_type\":\"line\"}}",
          "illegal shape_type [line]"},
      {"{\"reproject\":{\"field\":\"geom\",\"source_crs\":\"EPSG:99999\"}}",
          "Unable to reproject from: [EPSG:99999] to: [EPSG:4326]: transform not supported"},
      {"{\"reproject\":{\"field\":\"geom\",\"source_crs\":\"EPSG:3857\",\"provider\":\"nope\"}}",
          "unknown CRS provider [nope]"},
      {"{\"reproject\":{\"field\":\"geom\"}}", "[source_crs] required property is missing"},
      {"{\"ellipse\":{\"field\":\"area\",\"shape_type\":\"shape\"}}",
          "[error_distance] required property is missing"},
      {"{\"ellipse\":{\"field\":\"area\",\"error_distance\":1,\"shape_type\":\"cube\"}}",
          "illegal [shape_type] value [cube]"},
      {"{\"ellipse\":{\"field\":\"area\",\"error_distance\":1,\"shape_type\":\"shape\","
          + "\"radius\":2}}",
          "doesn't support one or more provided configuration parameters [radius]"},
      {"{\"circle\":{\"field\":\"area\"}}", "No processor type exists with name [circle]"},
    };
    // All cases reuse the id ingest_tests_bad. Each PUT must be refused, so no earlier case leaves
    // a pipeline behind under that id.
    for (String[] c : cases) {
      String error = refused(request("PUT", "/_ingest/pipeline/ingest_tests_bad",
          "{\"processors\":[" + c[0] + "]}"));
      assertTrue(error.contains(c[1]), c[0] + " -> " + error);
    }
  }

  @Test
  void missingAndUnusableValues() {
    // With ignore_missing, both processors pass a document that lacks geom and area, and its
    // source stays exactly as sent.
    pipeline("ingest_tests_lenient",
        "{\"simplify\":{\"field\":\"geom\",\"tolerance\":1,\"ignore_missing\":true}},"
        + "{\"ellipse\":{\"field\":\"area\",\"error_distance\":1,\"shape_type\":\"shape\","
        + "\"ignore_missing\":true}}");
    assertEquals(Map.of("other", 1), ingest(GEO, "ingest_tests_lenient", "{\"other\":1}"));
    pipeline("ingest_tests_strict",
        "{\"reproject\":{\"field\":\"geom\",\"source_crs\":\"EPSG:3857\"}},"
        + "{\"ellipse\":{\"field\":\"area\",\"error_distance\":1,\"shape_type\":\"shape\"}}");
    // Each case is {document, expected error} against the strict pipeline. The cases are a missing
    // field, a null, a number, malformed WKT, and a valid geom whose area is not an ellipse, which
    // only the second processor can reject.
    String[][] cases = {
      {"{\"other\":1}", "field [geom] not present as part of path [geom]"},
      {"{\"geom\":null}", "field [geom] is null, cannot process it."},
      {"{\"geom\":5}", "field [geom] must be a WKT Shape or a GeoJSON Shape value"},
      {"{\"geom\":\"POINT (1 2\"}", "invalid shape definition"},
      {"{\"geom\":\"POINT (1 2)\",\"area\":\"POINT (1 2)\"}", "found [POINT] instead of ellipse"},
    };
    for (String[] c : cases) {
      String error =
          refused(request("PUT", "/" + GEO + "/_doc/m?pipeline=ingest_tests_strict", c[0]));
      assertTrue(error.contains(c[1]), c[0] + " -> " + error);
    }
    // Naming a pipeline that does not exist also fails indexing with 400.
    assertTrue(refused(request("PUT", "/" + GEO + "/_doc/m?pipeline=nope", "{}"))
        .contains("pipeline with id [nope] does not exist"));
  }
}
