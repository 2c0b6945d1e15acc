/*
 * Rebuilds a convex hull result from a GeoJSON Feature object and writes it back out in the same
 * shape. fromXContent walks the Feature's tokens and hands the geometry object to parseGeometry,
 * the properties object to parseProperties and the meta object to a map. parseGeometry passes the
 * coordinates array to readCoordinates and readPositionOrRing, which tell Point, LineString and
 * Polygon apart by how deeply the arrays nest, not by the geometry type string. doXContentBody
 * picks the geometry type from the vertex count, so a parsed hull renders again as the same
 * Feature.
 */
package io.obronor.geo.search.aggregations.metrics.hull;

import io.skylite.core.aggregations.Aggregation;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opensearch.search.aggregations.ParsedAggregation;

/**
 * Convex hull result parsed back from its GeoJSON Feature rendering into
 * {@code double[][]} vertices plus the count and exactness properties.
 */
public class ParsedConvexHull extends ParsedAggregation implements ConvexHull {

  /**
   * Starts empty rather than null, so a Feature with no geometry object still yields a usable
   * array, which doXContentBody renders as a null geometry.
   */
  private double[][] vertices = new double[0][];
  private long count;
  /**
   * Stays true when properties has no exact field, just as count stays 0 when no count is given.
   */
  private boolean exact = true;

  /**
   * Expects the parser to be positioned inside the Feature object, because it reads until the
   * first END_OBJECT at this level; nested objects are consumed by the helpers or by skipChildren,
   * so their END_OBJECT tokens never reach this loop.
   */
  public static ParsedConvexHull fromXContent(XContentParser parser, String name) throws IOException {
    ParsedConvexHull out = new ParsedConvexHull();
    out.setName(name);
    XContentParser.Token token;
    // Value tokens are matched against the last field name seen, so scalar fields such as "type":
    // "Feature" fall through every branch and are ignored.
    String currentField = null;
    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (token == XContentParser.Token.FIELD_NAME) {
        currentField = parser.currentName();
      } else if ("geometry".equals(currentField) && token == XContentParser.Token.START_OBJECT) {
        out.vertices = parseGeometry(parser);
      } else if ("properties".equals(currentField) && token == XContentParser.Token.START_OBJECT) {
        parseProperties(parser, out);
      } else if (Aggregation.CommonFields.META.getPreferredName().equals(currentField) && token == XContentParser.Token.START_OBJECT) {
        out.metadata = Collections.unmodifiableMap(parser.map());
      } else if (token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY) {
        // Unknown objects and arrays are skipped whole; otherwise their inner END_OBJECT would end
        // this loop early.
        parser.skipChildren();
      }
    }
    return out;
  }

  @Override
  public double[][] vertices() {
    return vertices;
  }

  @Override
  public long count() {
    return count;
  }

  @Override
  public boolean isExact() {
    return exact;
  }

  @Override
  public String getType() {
    return "convex_hull";
  }

  @Override
  protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
    // Emits the same GeoJSON Feature shape that fromXContent reads.
    builder.field("type", "Feature");
    // With hull (0,0),(1,0),(0,1) this takes the Polygon branch and writes the ring
    // [[0,0],[1,0],[0,1],[0,0]].
    if (vertices.length == 0) {
      builder.nullField("geometry");
    } else {
      builder.startObject("geometry");
      if (vertices.length == 1) {
        builder.field("type", "Point");
        builder.startArray("coordinates");
        builder.value(vertices[0][0]);
        builder.value(vertices[0][1]);
        builder.endArray();
      } else if (vertices.length == 2) {
        builder.field("type", "LineString");
        builder.startArray("coordinates");
        writeVertex(builder, vertices[0]);
        writeVertex(builder, vertices[1]);
        builder.endArray();
      } else {
        builder.field("type", "Polygon");
        builder.startArray("coordinates");
        builder.startArray();
        for (double[] v : vertices) {
          writeVertex(builder, v);
        }
        writeVertex(builder, vertices[0]); // close the ring
        builder.endArray();
        builder.endArray();
      }
      builder.endObject();
    }
    builder.startObject("properties");
    builder.field("count", count);
    builder.field("exact", exact);
    // parseProperties does not read this back; the parsed vertex count comes from the geometry
    // itself.
    builder.field("vertices", vertices.length);
    builder.endObject();
    return builder;
  }

  private static void writeVertex(XContentBuilder builder, double[] v) throws IOException {
    builder.startArray();
    builder.value(v[0]);
    builder.value(v[1]);
    builder.endArray();
  }

  private static double[][] parseGeometry(XContentParser parser) throws IOException {
    List<double[]> pts = new ArrayList<>();
    XContentParser.Token token;
    String currentField = null;
    boolean polygon = false;
    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (token == XContentParser.Token.FIELD_NAME) {
        currentField = parser.currentName();
      } else if ("coordinates".equals(currentField) && token == XContentParser.Token.START_ARRAY) {
        List<double[]> read = new ArrayList<>();
        polygon = readCoordinates(parser, read);
        pts = read;
      } else if (token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY) {
        parser.skipChildren();
      }
    }
    // Polygon rings repeat the first vertex at the end to close the ring;
    // drop it so the parsed hull holds each vertex once.
    if (polygon && pts.size() > 1) {
      // The ring above reads as four positions, and removing the repeated [0,0] leaves three
      // vertices.
      pts.remove(pts.size() - 1);
    }
    return pts.toArray(new double[0][]);
  }

  /**
   * Called just after the coordinates START_ARRAY, and consumes up to its matching END_ARRAY. [3,
   * 4] gives n = 2 and adds head (3,4); [[3,4],[5,6]] adds two positions and returns false;
   * [[[0,0],[1,0],[0,1],[0,0]]] reads one ring and returns true.
   */
  private static boolean readCoordinates(XContentParser parser, List<double[]> out) throws IOException {
    // A Point holds its doubles directly; LineString and Polygon hold nested
    // arrays. Only the first two doubles of a Point are kept.
    double[] head = new double[2];
    int n = 0;
    boolean polygon = false;
    XContentParser.Token t;
    while ((t = parser.nextToken()) != XContentParser.Token.END_ARRAY) {
      if (t == XContentParser.Token.START_ARRAY) {
        if (readPositionOrRing(parser, out)) {
          polygon = true;
        }
      } else {
        if (n < head.length) head[n] = parser.doubleValue();
        n++;
      }
    }
    // A Point with fewer than two numbers adds no vertex.
    if (out.isEmpty() && n >= 2) out.add(head);
    return polygon;
  }

  /**
   * Reads the array following a {@code START_ARRAY}: either a coordinate
   * pair, which is added to {@code out}, or nested arrays, which are read
   * recursively. Returns {@code true} when nested arrays were found.
   */
  private static boolean readPositionOrRing(XContentParser parser, List<double[]> out) throws IOException {
    XContentParser.Token t;
    // A position with a single number keeps y at 0, and numbers after the second, such as an
    // altitude, are discarded.
    double x = 0, y = 0;
    int n = 0;
    boolean ring = false;
    while ((t = parser.nextToken()) != XContentParser.Token.END_ARRAY) {
      if (t == XContentParser.Token.START_ARRAY) {
        ring = true;
        // Reaching this line already marks a ring, so the recursive call's return value is not
        // needed; the call itself adds the position to out.
        readPositionOrRing(parser, out);
      } else {
        if (n == 0) x = parser.doubleValue();
        else if (n == 1) y = parser.doubleValue();
        n++;
      }
    }
    if (!ring) out.add(new double[] {x, y});
    return ring;
  }

  /**
   * A missing count or exact leaves the defaults 0 and true in place.
   */
  private static void parseProperties(XContentParser parser, ParsedConvexHull out) throws IOException {
    XContentParser.Token t;
    String current = null;
    while ((t = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (t == XContentParser.Token.FIELD_NAME) {
        current = parser.currentName();
      } else if ("count".equals(current)) {
        out.count = parser.longValue();
      } else if ("exact".equals(current)) {
        out.exact = parser.booleanValue();
      } else if (t == XContentParser.Token.START_OBJECT || t == XContentParser.Token.START_ARRAY) {
        parser.skipChildren();
      }
    }
  }
}
