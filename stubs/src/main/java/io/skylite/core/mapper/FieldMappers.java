package io.skylite.core.mapper;

import io.obronor.geo.mapper.ShapeIndexer;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.utils.GeoJson;
import io.skylite.core.geo.GeoShapeIndexer;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LatLonDocValuesField;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.ShapeField;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.XYDocValuesField;
import org.apache.lucene.document.XYPointField;
import org.apache.lucene.geo.GeoEncodingUtils;
import org.apache.lucene.geo.XYEncodingUtils;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.opensearch.common.geo.GeometryParser;

/**
 * Stand-in for the host's field mappers: per field type, how a source value is indexed in Lucene,
 * how the fields API renders it, and how its doc values read back.
 */
public final class FieldMappers {
  private static final GeometryParser SHAPES = new GeometryParser(true, true, true);
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSX", Locale.ROOT)
          .withZone(ZoneOffset.UTC);

  private FieldMappers() {}

  /** Adds the Lucene fields of one source value (or array of values) of a mapped field. */
  static void index(MappedFieldType type, Object value, List<Field> out) {
    String name = type.name();
    boolean dv = type.hasDocValues();
    switch (type.typeName()) {
      case "geo_point" -> {
        for (double[] p : points(value, true)) {
          out.add(new LatLonPoint(name, p[1], p[0]));
          if (dv) {
            out.add(new LatLonDocValuesField(name, p[1], p[0]));
          }
        }
      }
      case "point" -> {
        for (double[] p : points(value, false)) {
          out.add(new XYPointField(name, (float) p[0], (float) p[1]));
          if (dv) {
            out.add(new XYDocValuesField(name, (float) p[0], (float) p[1]));
          }
        }
      }
      // A float field is indexed as a DoublePoint with double doc values here, while OpenSearch
      // indexes floats as FloatPoint at float precision.
      case "double", "float" -> {
        for (Object v : values(value)) {
          double d = v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString());
          out.add(new DoublePoint(name, d));
          if (dv) {
            out.add(new SortedNumericDocValuesField(name, NumericUtils.doubleToSortableLong(d)));
          }
        }
      }
      case "keyword" -> {
        for (Object v : values(value)) {
          out.add(new StringField(name, v.toString(), Field.Store.NO));
          if (dv) {
            out.add(new SortedSetDocValuesField(name, new BytesRef(v.toString())));
          }
        }
      }
      case "graph_edge" -> {
        for (Object v : values(value)) {
          if (!(v instanceof Map<?, ?> edge)) {
            throw new IllegalArgumentException("a graph edge is an object {source, target}");
          }
          for (String end : List.of("source", "target")) {
            long node = toLong("long", edge.get(end));
            out.add(new LongPoint(name + "." + end, node));
            out.add(new SortedNumericDocValuesField(name + "." + end, node));
          }
        }
      }
      case "geo_shape", "shape" -> {
        List<IndexableField> triangles = new ArrayList<>();
        for (Object v : values(value)) {
          Geometry shape = SHAPES.parseGeometry(v);
          triangles.addAll(type.typeName().equals("shape")
              ? new ShapeIndexer(name).indexShape(shape)
              : new GeoShapeIndexer(true, name).indexShape(shape));
        }
        triangles.forEach(t -> out.add((Field) t));
        if (dv && !triangles.isEmpty()) {
          out.add(shapeDocValue(name, triangles, type.typeName().equals("geo_shape")));
        }
      }
      case "binary" -> {}
      // Integer, short and byte fields are indexed as LongPoint with no range check here, while
      // OpenSearch uses IntPoint for them and rejects values outside each type's range.
      default -> {
        for (Object v : values(value)) {
          long l = toLong(type.typeName(), v);
          out.add(new LongPoint(name, l));
          if (dv) {
            out.add(new SortedNumericDocValuesField(name, l));
          }
        }
      }
    }
  }

  /**
   * The one doc value of a document's shapes: 6 big-endian doubles, minX, maxX, minY, maxY,
   * centroidX, centroidY (geo: x = lon, y = lat), read from the indexed triangles. A geo box that
   * crosses the dateline has minX (west) &gt; maxX (east); the centroid is that of the shapes of
   * the highest dimension, weighted by length or area.
   */
  private static Field shapeDocValue(String name, List<IndexableField> triangles, boolean geo) {
    double[] box = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY};
    // Per dimension: weight, weighted x, weighted x in [0, 360), weighted y.
    double[][] sums = new double[3][4];
    int dimension = 0;
    ShapeField.DecodedTriangle t = new ShapeField.DecodedTriangle();
    for (IndexableField field : triangles) {
      ShapeField.decodeTriangle(BytesRef.deepCopyOf(field.binaryValue()).bytes, t);
      int[] ex = {t.aX, t.bX, t.cX};
      int[] ey = {t.aY, t.bY, t.cY};
      double[] x = new double[3];
      double[] y = new double[3];
      double[] pos = new double[3];
      for (int i = 0; i < 3; i++) {
        x[i] = geo ? GeoEncodingUtils.decodeLongitude(ex[i]) : XYEncodingUtils.decode(ex[i]);
        y[i] = geo ? GeoEncodingUtils.decodeLatitude(ey[i]) : XYEncodingUtils.decode(ey[i]);
        pos[i] = x[i] < 0 ? x[i] + 360 : x[i];
        box[0] = Math.min(box[0], x[i]);
        box[1] = Math.max(box[1], x[i]);
        box[2] = Math.min(box[2], y[i]);
        box[3] = Math.max(box[3], y[i]);
        box[4] = Math.min(box[4], pos[i]);
        box[5] = Math.max(box[5], pos[i]);
      }
      int dim = t.type.ordinal();
      int n = dim + 1;
      double w = Math.max(1e-12, switch (t.type) {
        case POINT -> 1;
        case LINE -> Math.hypot(x[1] - x[0], y[1] - y[0]);
        case TRIANGLE -> Math.abs((x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]));
      });
      double cx = 0;
      double cpos = 0;
      double cy = 0;
      for (int i = 0; i < n; i++) {
        cx += x[i] / n;
        cpos += pos[i] / n;
        cy += y[i] / n;
      }
      sums[dim][0] += w;
      sums[dim][1] += w * cx;
      sums[dim][2] += w * cpos;
      sums[dim][3] += w * cy;
      dimension = Math.max(dimension, dim);
    }
    boolean wrap = geo && box[5] - box[4] < box[1] - box[0];
    double west = wrap ? box[4] : box[0];
    double east = wrap ? box[5] : box[1];
    double cx = sums[dimension][wrap ? 2 : 1] / sums[dimension][0];
    ByteBuffer bytes = ByteBuffer.allocate(48);
    bytes.putDouble(unwrap(west, wrap)).putDouble(unwrap(east, wrap)).putDouble(box[2])
        .putDouble(box[3]).putDouble(unwrap(cx, wrap))
        .putDouble(sums[dimension][3] / sums[dimension][0]);
    return new BinaryDocValuesField(name, new BytesRef(bytes.array()));
  }

  /** A longitude of [0, 360) back in [-180, 180], when the box was taken there. */
  private static double unwrap(double x, boolean wrapped) {
    return wrapped && x > 180 ? x - 360 : x;
  }

  /** The fields API's values of one source value: geo values as GeoJSON maps. */
  public static List<Object> fetch(MappedFieldType type, Object value) {
    List<Object> out = new ArrayList<>();
    switch (type.typeName()) {
      case "geo_point", "point" -> {
        for (double[] p : points(value, type.typeName().equals("geo_point"))) {
          out.add(geoJsonPoint(p[0], p[1]));
        }
      }
      case "geo_shape", "shape" ->
          values(value).forEach(v -> out.add(GeoJson.toMap(SHAPES.parseGeometry(v))));
      case "graph_edge" -> {
        for (Object v : values(value)) {
          Map<?, ?> edge = (Map<?, ?>) v;
          out.add(edge(toLong("long", edge.get("source")), toLong("long", edge.get("target"))));
        }
      }
      default -> values(value).forEach(v -> out.add(typed(type.typeName(), v)));
    }
    return out;
  }

  private static Object typed(String type, Object v) {
    return switch (type) {
      case "double", "float" -> v instanceof Number n ? n.doubleValue()
          : Double.parseDouble(v.toString());
      case "date" -> formatDate(parseDate(v));
      case "boolean" -> toLong(type, v) == 1;
      case "keyword", "binary" -> v.toString();
      default -> toLong(type, v);
    };
  }

  /** The doc values of one document, as {@code docvalue_fields} renders them. */
  public static List<Object> docValues(MappedFieldType type, LeafReader reader, int doc)
      throws IOException {
    List<Object> out = new ArrayList<>();
    String name = type.name();
    switch (type.typeName()) {
      case "keyword" -> {
        SortedSetDocValues values = DocValues.getSortedSet(reader, name);
        if (values.advanceExact(doc)) {
          for (int i = 0; i < values.docValueCount(); i++) {
            out.add(values.lookupOrd(values.nextOrd()).utf8ToString());
          }
        }
      }
      case "graph_edge" -> {
        List<Long> sources = longs(reader, name + ".source", doc);
        List<Long> targets = longs(reader, name + ".target", doc);
        for (int i = 0; i < sources.size(); i++) {
          out.add(edge(sources.get(i), targets.get(i)));
        }
      }
      case "geo_shape", "shape", "binary" -> throw new IllegalArgumentException(
          "field [" + name + "] of type [" + type.typeName() + "] has no doc values to fetch");
      default -> {
        for (long v : longs(reader, name, doc)) {
          out.add(switch (type.typeName()) {
            case "geo_point" -> pair("lat", GeoEncodingUtils.decodeLatitude((int) (v >>> 32)),
                "lon", GeoEncodingUtils.decodeLongitude((int) v));
            case "point" -> pair("x", (double) XYEncodingUtils.decode((int) (v >>> 32)),
                "y", (double) XYEncodingUtils.decode((int) v));
            case "double", "float" -> NumericUtils.sortableLongToDouble(v);
            case "date" -> formatDate(v);
            case "boolean" -> v == 1;
            default -> v;
          });
        }
      }
    }
    return out;
  }

  private static List<Long> longs(LeafReader reader, String field, int doc) throws IOException {
    List<Long> out = new ArrayList<>();
    SortedNumericDocValues values = DocValues.getSortedNumeric(reader, field);
    if (values.advanceExact(doc)) {
      for (int i = 0; i < values.docValueCount(); i++) {
        out.add(values.nextValue());
      }
    }
    return out;
  }

  private static Map<String, Object> edge(long source, long target) {
    return pair("source", source, "target", target);
  }

  private static Map<String, Object> pair(String k1, Object v1, String k2, Object v2) {
    Map<String, Object> pair = new LinkedHashMap<>();
    pair.put(k1, v1);
    pair.put(k2, v2);
    return pair;
  }

  private static Map<String, Object> geoJsonPoint(double x, double y) {
    Map<String, Object> point = new LinkedHashMap<>();
    point.put("type", "Point");
    point.put("coordinates", List.of(x, y));
    return point;
  }

  /** The non-null values of a source value, arrays flattened. */
  static List<Object> values(Object value) {
    List<Object> out = new ArrayList<>();
    if (value instanceof List<?> list) {
      list.forEach(v -> out.addAll(values(v)));
    } else if (value != null) {
      out.add(value);
    }
    return out;
  }

  /**
   * The points of a source value as {x, y} (lon, lat for geo): objects {lat, lon} or {x, y}, arrays
   * [x, y], strings "lat,lon" (geo) or "x,y", WKT {@code POINT (x y)}, GeoJSON points, or arrays of
   * these.
   */
  public static List<double[]> points(Object value, boolean geo) {
    List<double[]> out = new ArrayList<>();
    if (value instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Number) {
      out.add(new double[] {number(list.get(0)), number(list.get(1))});
    } else if (value instanceof List<?> list) {
      list.forEach(v -> out.addAll(points(v, geo)));
    } else if (value instanceof Map<?, ?> map) {
      if (map.containsKey("coordinates")) {
        out.addAll(points(map.get("coordinates"), geo));
      } else {
        out.add(new double[] {number(map.get(geo ? "lon" : "x")), number(map.get(geo ? "lat" : "y"))});
      }
    } else if (value instanceof String s) {
      String text = s.trim();
      if (text.toUpperCase(Locale.ROOT).startsWith("POINT")) {
        String[] xy = text.substring(text.indexOf('(') + 1, text.lastIndexOf(')')).trim()
            .split("\\s+");
        out.add(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
      } else {
        // A point string without a comma (and not WKT) is rejected here, while OpenSearch also
        // reads such a string as a geohash for geo_point.
        String[] parts = text.split(",");
        if (parts.length != 2) {
          throw new IllegalArgumentException("unsupported point [" + s + "]");
        }
        double a = Double.parseDouble(parts[0].trim());
        double b = Double.parseDouble(parts[1].trim());
        out.add(geo ? new double[] {b, a} : new double[] {a, b});
      }
    } else if (value != null) {
      throw new IllegalArgumentException("unsupported point [" + value + "]");
    }
    return out;
  }

  private static double number(Object v) {
    if (v == null) {
      throw new IllegalArgumentException("a point needs both of its coordinates");
    }
    return v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString());
  }

  /** The long indexed for an integral, date or boolean value. */
  public static long toLong(String type, Object v) {
    if (type.equals("date")) {
      return parseDate(v);
    }
    if (type.equals("boolean")) {
      if (v instanceof Boolean b) {
        return b ? 1 : 0;
      }
      if (!v.equals("true") && !v.equals("false")) {
        throw new IllegalArgumentException("a boolean is [true] or [false], not [" + v + "]");
      }
      return v.equals("true") ? 1 : 0;
    }
    if (v == null) {
      throw new IllegalArgumentException("a number is required");
    }
    return v instanceof Number n ? n.longValue() : new BigDecimal(v.toString().trim()).longValue();
  }

  /** Epoch millis of a date: a number of millis, or an ISO-8601 date or date-time (UTC if bare). */
  public static long parseDate(Object v) {
    if (v instanceof Number n) {
      return n.longValue();
    }
    String s = v.toString().trim();
    if (s.matches("-?\\d+")) {
      return Long.parseLong(s);
    }
    try {
      TemporalAccessor t =
          DateTimeFormatter.ISO_DATE_TIME.parseBest(s, ZonedDateTime::from, LocalDateTime::from);
      return (t instanceof ZonedDateTime z ? z.toInstant()
          : ((LocalDateTime) t).toInstant(ZoneOffset.UTC)).toEpochMilli();
    } catch (DateTimeParseException e) {
      return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
  }

  public static String formatDate(long millis) {
    return DATE.format(Instant.ofEpochMilli(millis));
  }
}
