/*
 * Exercises search pipelines named by ?search_pipeline=, and the shape query, over several indices
 * set up once before all tests. Request processors rewrite query geometry before it runs, so tests
 * compare hit ids with and without a pipeline. Response processors rewrite each hit's _source, so
 * tests read the added fields from single hits. The raster data include a PNG and a float32 TIFF
 * built in memory, both warped by the shared sp_warp pipeline. Option errors must be refused when
 * a pipeline is stored; unreadable values in hits are checked at search time.
 */
package io.obronor.geo.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.geo.NodeTestCase;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Search processors run by {@code ?search_pipeline=}, and the {@code shape} query. */
class SearchProcessorsTests extends NodeTestCase {
  /** A 2×2 PNG: top row red, bottom row blue. */
  private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4"
      + "z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII=";
  private static final String LINE = "{\"type\":\"LineString\",\"coordinates\":"
      + "[[0,0],[0.001,0.00001],[0.002,0],[0.003,0.00001],[0.004,0]]}";

  @BeforeAll
  static void data() throws IOException {
    // z1 sits just above y 0.01 and z2 in the middle. A query polygon with a small bump over 0.01
    // therefore catches z1 only until simplify flattens the bump.
    put("/sp_zones", "{\"mappings\":{\"properties\":{\"area\":{\"type\":\"geo_shape\"}}}}");
    put("/sp_zones/_doc/z1", "{\"area\":{\"type\":\"Point\",\"coordinates\":[0.005,0.0102]}}");
    put("/sp_zones/_doc/z2", "{\"area\":{\"type\":\"Point\",\"coordinates\":[0.005,0.005]}}");
    // The planar index mirrors that layout in plain units: roof at y 102 falls in the bump of a
    // 100-by-100 polygon whose apex is at 105, and room lies well inside. xy is a point field
    // beside the outline shape field, and name is a keyword for the wrong-type case.
    put("/sp_plan", "{\"mappings\":{\"properties\":{\"outline\":{\"type\":\"shape\"},"
        + "\"xy\":{\"type\":\"point\"},\"name\":{\"type\":\"keyword\"}}}}");
    put("/sp_plan/_doc/roof", "{\"outline\":\"POINT (50 102)\",\"xy\":{\"x\":50,\"y\":102}}");
    put("/sp_plan/_doc/room", "{\"outline\":\"LINESTRING (10 10, 20 20)\",\"xy\":[10,10]}");
    put("/sp_places", "{\"mappings\":{\"properties\":{\"loc\":{\"type\":\"geo_point\"},"
        + "\"geom\":{\"type\":\"geo_shape\"},\"plane\":{\"type\":\"shape\"}}}}");
    // Each place is stored three ways: as a geo_point, as a geo_shape in degrees, and as planar
    // coordinates. The to-3857 test expects the planar coordinates of pa, but not pb, inside the
    // box lon 10..11, lat 50..51 once that box is reprojected.
    put("/sp_places/_doc/pa", "{\"loc\":{\"lat\":50.5,\"lon\":10.5},\"geom\":\"POINT (10.5 50.5)\","
        + "\"plane\":\"POINT (1168854.65 6533284.78)\"}");
    put("/sp_places/_doc/pb", "{\"loc\":{\"lat\":50.5,\"lon\":20},\"geom\":\"POINT (20 50.5)\","
        + "\"plane\":\"POINT (2226389.82 6533284.78)\"}");
    put("/sp_tracks", "{\"mappings\":{\"properties\":{\"geom\":{\"type\":\"geo_shape\"}}}}");
    put("/sp_tracks/_doc/t3", "{\"geom\":" + LINE + "}");
    put("/sp_raw", "{\"mappings\":{\"properties\":{\"geom\":{\"type\":\"keyword\"},"
        + "\"other\":{\"type\":\"long\"}}}}");
    // geom is a keyword here, so the WKT text is not parsed at index time. r2 has no geom at all
    // and checks that response processors leave such hits alone.
    put("/sp_raw/_doc/r1", "{\"geom\":\"POINT (1113194.9079327357 6446275.841017158)\"}");
    put("/sp_raw/_doc/r2", "{\"other\":1}");
    // a and b carry the same PNG and the same extent, c has no extent, and grid holds float
    // samples. The warp pipeline reads image together with bbox.
    put("/sp_rasters", "{\"mappings\":{\"properties\":{\"image\":{\"type\":\"binary\"}}}}");
    String box = "\"bbox\":{\"west\":0,\"south\":0,\"east\":10,\"north\":10}";
    put("/sp_rasters/_doc/a", "{\"image\":\"" + PNG + "\"," + box + "}");
    put("/sp_rasters/_doc/b", "{\"image\":\"" + PNG + "\"," + box + "}");
    put("/sp_rasters/_doc/c", "{\"image\":\"" + PNG + "\"}");
    put("/sp_rasters/_doc/grid", "{\"image\":\"" + floatTiff() + "\"," + box + "}");
    // Registered once for all raster tests. The tests expect it to write EPSG:3857 output with
    // nearest interpolation.
    put("/_search/pipeline/sp_warp", "{\"response_processors\":[{\"reproject_raster\":"
        + "{\"field\":\"image\",\"extent_field\":\"bbox\"}}]}");
  }

  private static void put(String path, String body) {
    Response r = request("PUT", path, body);
    // Integer division by 100 accepts any 2xx status, such as 201 for a new document.
    assertEquals(2, r.status() / 100, path + " -> " + r.body());
  }

  /** The hits of a search, sent as POST. */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> hits(String path, String body) {
    Response r = request("POST", path, body);
    assertEquals(200, r.status(), r.body());
    return (List<Map<String, Object>>) ((Map<String, Object>) r.json().get("hits")).get("hits");
  }

  private static List<Object> ids(String path, String body) {
    // Ids are sorted so assertions do not depend on hit order or score.
    return hits(path, body).stream().map(h -> h.get("_id")).sorted().toList();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> source(Map<String, Object> hit) {
    return (Map<String, Object>) hit.get("_source");
  }

  /** The one hit of the id in the search's answer. */
  private static Map<String, Object> hit(String path, String body, String id) {
    // orElseThrow fails the test when the id is not among the hits.
    return source(hits(path, body).stream().filter(h -> id.equals(h.get("_id"))).findFirst()
        .orElseThrow());
  }

  private static String refused(Response r) {
    assertEquals(400, r.status(), r.body());
    return r.body();
  }

  /** A 2×2 single-band float32 TIFF holding 1, 2 (top row), 3, 4, as base64. */
  private static String floatTiff() throws IOException {
    // The PixelInterleavedSampleModel has pixel stride 1, scanline stride 2 and one band at offset
    // 0, which lays the four floats out row by row.
    float[] values = {1, 2, 3, 4};
    Raster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
        DataBuffer.TYPE_FLOAT, 2, 2, 1, 2, new int[] {0}), new DataBufferFloat(values, 4), null);
    // A gray, opaque ComponentColorModel without alpha, of float type, matches the one-band float
    // raster so ImageIO can encode it.
    BufferedImage image = new BufferedImage(new ComponentColorModel(
        ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE,
        DataBuffer.TYPE_FLOAT), (java.awt.image.WritableRaster) raster, false, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ImageIO.write returns false when no writer handles the format, which would otherwise pass an
    // empty image silently.
    assertTrue(ImageIO.write(image, "tiff", out));
    return Base64.getEncoder().encodeToString(out.toByteArray());
  }

  @Test
  void simplifyRequestShrinksQueryShapes() {
    put("/_search/pipeline/sp_qsimp",
        "{\"request_processors\":[{\"simplify\":{\"field\":\"area\",\"tolerance\":100}}]}");
    // The bump peaks at 0.0105, about 55 m above the 0.01 edge. That is below the tolerance of
    // 100, so simplify removes the bump and z1 drops out.
    String q = "{\"query\":{\"geo_shape\":{\"area\":{\"shape\":{\"type\":\"Polygon\","
        + "\"coordinates\":[[[0,0],[0.01,0],[0.01,0.01],[0.005,0.0105],[0,0.01],[0,0]]]},"
        + "\"relation\":\"intersects\"}}}}";
    assertEquals(List.of("z1", "z2"), ids("/sp_zones/_search", q));
    assertEquals(List.of("z2"), ids("/sp_zones/_search?search_pipeline=sp_qsimp", q));

    // shape_type shape takes only planar shape queries, also inside a bool; tolerance in units.
    put("/_search/pipeline/sp_psimp", "{\"request_processors\":[{\"simplify\":"
        + "{\"shape_type\":\"shape\",\"tolerance\":10}}]}");
    // The planar polygon has the same bump in units: the apex is 5 above y 100, below the
    // tolerance of 10, so roof drops out once simplified.
    String plan = "{\"query\":{\"bool\":{\"filter\":[{\"shape\":{\"outline\":{\"shape\":"
        + "\"POLYGON ((0 0, 100 0, 100 100, 50 105, 0 100, 0 0))\"}}}]}}}";
    assertEquals(List.of("roof", "room"), ids("/sp_plan/_search", plan));
    assertEquals(List.of("room"), ids("/sp_plan/_search?search_pipeline=sp_psimp", plan));
    // sp_zones still answers z1 and z2 under sp_psimp, so the geo_shape query passed through
    // unchanged.
    assertEquals(List.of("z1", "z2"), ids("/sp_zones/_search?search_pipeline=sp_psimp", q));
  }

  @Test
  void reprojectRequestMovesQueryGeometry() {
    // Queries on loc are rewritten from EPSG:3857 metres to degrees before the search runs.
    put("/_search/pipeline/sp_q3857", "{\"request_processors\":[{\"reproject\":{\"field\":\"loc\","
        + "\"source_crs\":\"EPSG:3857\",\"target_crs\":\"EPSG:4326\"}}]}");
    String path = "/sp_places/_search?search_pipeline=sp_q3857";
    // Corners go back as (lat, lon): the box becomes lon 10..11, lat 50..51.
    assertEquals(List.of("pa"), ids(path, "{\"query\":{\"geo_bounding_box\":{\"loc\":{"
        + "\"top_left\":{\"lat\":6621293.72,\"lon\":1113194.91},"
        + "\"bottom_right\":{\"lat\":6446275.84,\"lon\":1224514.40}}}}}"));
    // The envelope is given as [[west, north], [east, south]] in metres and must select the same
    // single place as the bounding box.
    assertEquals(List.of("pa"), ids(path, "{\"query\":{\"geo_shape\":{\"geom\":{\"shape\":"
        + "{\"type\":\"envelope\",\"coordinates\":"
        + "[[1113194.91,6621293.72],[1224514.40,6446275.84]]}}}}}"));
    // No source_crs is given, and the query box is in degrees. The test relies on EPSG:4326 as the
    // source, which the reproject error case that names only target_crs also reports.
    put("/_search/pipeline/sp_to3857", "{\"request_processors\":[{\"reproject\":{\"field\":"
        + "\"plane\",\"target_crs\":\"EPSG:3857\",\"shape_type\":\"shape\"}}]}");
    // BBOX is written as west, east, north, south. Lon 10..11 and lat 50..51 cover pa at lon 10.5
    // but not pb at lon 20.
    assertEquals(List.of("pa"), ids("/sp_places/_search?search_pipeline=sp_to3857",
        "{\"query\":{\"shape\":{\"plane\":{\"shape\":\"BBOX (10, 11, 51, 50)\"}}}}"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void simplifyResponseWritesTargetField() {
    put("/_search/pipeline/sp_rsimp", "{\"response_processors\":[{\"simplify\":{\"field\":"
        + "\"geom\",\"target_field\":\"geom_s\",\"tolerance\":100}}]}");
    Map<String, Object> source = hit("/sp_tracks/_search?search_pipeline=sp_rsimp",
        "{\"query\":{\"ids\":{\"values\":[\"t3\"]}}}", "t3");
    Map<String, Object> geom = (Map<String, Object>) source.get("geom");
    // The stored geom keeps all five vertices; only the new geom_s field holds the simplified
    // two-point line.
    assertEquals(5, ((List<?>) geom.get("coordinates")).size());
    assertEquals(Map.of("type", "LineString", "coordinates",
        List.of(List.of(0.0, 0.0), List.of(0.004, 0.0))), source.get("geom_s"));
  }

  @Test
  void reprojectResponseWritesWkt() {
    put("/_search/pipeline/sp_r4326", "{\"response_processors\":[{\"reproject\":{\"field\":"
        + "\"geom\",\"target_field\":\"geom_4326\",\"source_crs\":\"EPSG:3857\"}}]}");
    String path = "/sp_raw/_search?search_pipeline=sp_r4326";
    // r1's keyword text is parsed at response time and written to geom_4326 as WKT, placed at lon
    // 10, lat 50.
    String point = (String) hit(path, "{}", "r1").get("geom_4326");
    String[] xy = point.substring(7, point.length() - 1).split(" ");
    assertEquals(10, Double.parseDouble(xy[0]), 1e-6, point);
    assertEquals(50, Double.parseDouble(xy[1]), 1e-6, point);
    // r2 has no geom, yet the search succeeds and its source comes back with no field added.
    assertEquals(Map.of("other", 1), hit(path, "{}", "r2"));
  }

  @Test
  void rasterPngWarpedTo3857() throws IOException {
    Map<String, Object> source =
        hit("/sp_rasters/_search?search_pipeline=sp_warp", "{}", "a");
    // The stored image stays as it was. The warped result and its metadata go to fields named with
    // the image_reprojected prefix.
    assertEquals(PNG, source.get("image"));
    assertEquals("EPSG:3857", source.get("image_reprojected_crs"));
    assertEquals("nearest", source.get("image_reprojected_interpolation"));
    assertFalse(source.containsKey("image_reprojected_coverage"));
    // Decoding checks that the warped PNG is still 2×2 with the rows in place. In getRGB's ARGB
    // form, 0xFFFF0000 is opaque red and 0xFF0000FF is opaque blue.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(
        Base64.getDecoder().decode((String) source.get("image_reprojected"))));
    assertEquals(2, image.getWidth());
    assertEquals(2, image.getHeight());
    for (int x = 0; x < 2; x++) {
      assertEquals(0xFFFF0000, image.getRGB(x, 0));
      assertEquals(0xFF0000FF, image.getRGB(x, 1));
    }
  }

  @Test
  void rasterFloat32SamplesWarped() {
    Map<String, Object> source =
        hit("/sp_rasters/_search?search_pipeline=sp_warp", "{}", "grid");
    // Float input comes back as raw little-endian float32 samples rather than an encoded image,
    // with NaN declared as the nodata value.
    assertEquals("float32le", source.get("image_reprojected_format"));
    assertEquals("NaN", source.get("image_reprojected_nodata"));
    assertEquals(List.of(2, 2, 1), List.of(source.get("image_reprojected_width"),
        source.get("image_reprojected_height"), source.get("image_reprojected_bands")));
    ByteBuffer samples = ByteBuffer.wrap(Base64.getDecoder().decode(
        (String) source.get("image_reprojected"))).order(ByteOrder.LITTLE_ENDIAN);
    // Reading four floats in order checks that each sample kept its place, row by row.
    for (float expected : new float[] {1, 2, 3, 4}) {
      assertEquals(expected, samples.getFloat());
    }
  }

  @Test
  void shapeQueryRelationsAndFields() {
    // The envelope spans x 0..30 and y 0..30. room's line and its point at 10..20 lie inside it,
    // while roof at (50, 102) lies outside, which gives within on xy and disjoint on outline.
    String box = "{\"type\":\"envelope\",\"coordinates\":[[0,30],[30,0]]}";
    assertEquals(List.of("room"), ids("/sp_plan/_search",
        "{\"query\":{\"shape\":{\"xy\":{\"shape\":" + box + ",\"relation\":\"within\"}}}}"));
    assertEquals(List.of("roof"), ids("/sp_plan/_search",
        "{\"query\":{\"shape\":{\"outline\":{\"shape\":" + box + ",\"relation\":\"disjoint\"}}}}"));
    // Each case is {field, relation, start of the error}: a point field rejects contains, a
    // keyword field is not a shape field, and an unmapped name is not found.
    String[][] cases = {
      {"xy", "contains", "[shape] on the point field [xy] does not take the relation [contains]"},
      {"name", "intersects", "field [name] is of type [keyword], but [shape] needs a shape or"},
      {"nope", "intersects", "failed to find shape or point field [nope]"},
    };
    for (String[] c : cases) {
      String error = refused(request("POST", "/sp_plan/_search", "{\"query\":{\"shape\":{\""
          + c[0] + "\":{\"shape\":\"POINT (1 1)\",\"relation\":\"" + c[1] + "\"}}}}"));
      assertTrue(error.contains(c[2]), error);
    }
  }

  @Test
  void optionErrorsAreRefused() {
    // Each case is {request or response, processor body, expected error}. The first element picks
    // request_processors or response_processors in the body, and reproject_raster is expected to
    // exist only on the response side.
    String[][] cases = {
      {"request", "{\"simplify\":{\"tolerance\":\"abc\"}}",
          "[tolerance] must be a number, but was [abc]"},
      {"response", "{\"simplify\":{\"field\":\"geom\"}}",
          "[tolerance] required property is missing"},
      {"request", "{\"reproject\":{\"field\":\"loc\",\"target_crs\":\"EPSG:99999\"}}",
          "Unable to reproject from: [EPSG:4326] to: [EPSG:99999]: transform not supported"},
      {"response", "{\"reproject\":{\"field\":\"geom\",\"source_crs\":\"EPSG:99999\"}}",
          "Unable to reproject from: [EPSG:99999] to: [EPSG:4326]: transform not supported"},
      {"response", "{\"reproject_raster\":{\"field\":\"i\",\"extent_field\":\"b\","
          + "\"max_images\":0}}",
          "[max_images] must be positive; zero would reproject nothing while looking configured"},
      {"response", "{\"reproject_raster\":{\"field\":\"i\",\"extent_field\":\"b\","
          + "\"interpolation\":\"cubic\"}}",
          "[cubic] is not an interpolation; use nearest or bilinear"},
      {"response", "{\"reproject_raster\":{\"field\":\"i\",\"extent_field\":\"b\","
          + "\"mode\":\"rgb\"}}",
          "[mode] must be one of auto, colour, samples; got [rgb]"},
      {"response", "{\"reproject_raster\":{\"field\":\"i\",\"extent_field\":\"b\",\"size\":2}}",
          "doesn't support one or more provided configuration parameters [size]"},
      {"request", "{\"reproject_raster\":{\"field\":\"i\",\"extent_field\":\"b\"}}",
          "No processor type exists with name [reproject_raster]"},
    };
    // All cases store under sp_bad. Each store must be refused, so no case depends on an earlier
    // one.
    for (String[] c : cases) {
      String error = refused(request("PUT", "/_search/pipeline/sp_bad",
          "{\"" + c[0] + "_processors\":[" + c[1] + "]}"));
      assertTrue(error.contains(c[2]), c[1] + " -> " + error);
    }
  }

  @Test
  void searchTimeFailuresAndRasterCap() {
    // Geometry processors report ignore_failure: an unreadable value leaves the hit as it was.
    put("/sp_notes", "{\"mappings\":{\"properties\":{\"geom\":{\"type\":\"keyword\"}}}}");
    // The stored WKT is unclosed, so simplify cannot parse it.
    put("/sp_notes/_doc/bad", "{\"geom\":\"LINESTRING (0 0\"}");
    put("/_search/pipeline/sp_lenient", "{\"response_processors\":[{\"simplify\":{\"field\":"
        + "\"geom\",\"target_field\":\"s\",\"tolerance\":1}}]}");
    // The hit comes back without s and with geom as stored, so the parse failure was swallowed.
    assertEquals(Map.of("geom", "LINESTRING (0 0"), hit(
        "/sp_notes/_search?search_pipeline=sp_lenient", "{}", "bad"));
    // The raster processor does not, unless asked; a hit without its extent then fails the search.
    String strict = "{\"response_processors\":[{\"reproject_raster\":{\"field\":\"image\","
        + "\"extent_field\":\"bbox\",\"ignore_missing\":false%s}}]}";
    // The format slot is filled with nothing here and with ignore_failure below. The second put
    // replaces the pipeline under the same id.
    put("/_search/pipeline/sp_strict", String.format(strict, ""));
    // Hit c has no bbox, so with ignore_missing false the whole search is refused.
    assertTrue(refused(request("POST", "/sp_rasters/_search?search_pipeline=sp_strict", "{}"))
        .contains("a hit has no [image] or no [bbox]; set ignore_missing to skip such hits"));
    put("/_search/pipeline/sp_strict", String.format(strict, ",\"ignore_failure\":true"));
    // With ignore_failure the same search returns all four raster hits: a, b, c and grid.
    assertEquals(4, hits("/sp_rasters/_search?search_pipeline=sp_strict", "{}").size());
    // A pipeline name that is not defined also fails the search with 400.
    assertTrue(refused(request("POST", "/sp_rasters/_search?search_pipeline=sp_none", "{}"))
        .contains("Pipeline sp_none is not defined"));

    // max_images 1 allows one reprojection per response.
    put("/_search/pipeline/sp_cap", "{\"response_processors\":[{\"reproject_raster\":{\"field\":"
        + "\"image\",\"extent_field\":\"bbox\",\"max_images\":1}}]}");
    List<Map<String, Object>> hits = hits("/sp_rasters/_search?search_pipeline=sp_cap",
        "{\"query\":{\"ids\":{\"values\":[\"a\",\"b\"]}}}");
    // The first hit carries its own reprojection and notes the one image left over. The second hit
    // keeps only its stored fields.
    assertEquals("1 further images were not reprojected because the per-response cap of 1 was "
        + "reached", source(hits.get(0)).get("image_reprojected_truncated"));
    assertTrue(source(hits.get(0)).containsKey("image_reprojected"));
    assertEquals(List.of("bbox", "image"),
        source(hits.get(1)).keySet().stream().sorted().toList());
  }
}
