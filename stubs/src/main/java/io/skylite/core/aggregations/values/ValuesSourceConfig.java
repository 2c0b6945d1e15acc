package io.skylite.core.aggregations.values;

import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.geo.CartesianPoint;
import io.skylite.core.geo.GeoPoint;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.index.fielddata.cartesian.IndexCartesianPointFieldData;
import io.skylite.core.index.fielddata.geo.AbstractLatLonPointIndexFieldData;
import io.skylite.core.mapper.MappedFieldType;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's resolved source of an aggregation's values: the values-source type
 * from the field's mapping (or the default for an unmapped field), the values source, its format
 * and the {@code missing} value.
 */
public class ValuesSourceConfig {
  private final ValuesSourceType type;
  private final MappedFieldType fieldType;
  private final ValuesSource valuesSource;
  private final DocValueFormat format;
  private final Object missing;

  private ValuesSourceConfig(
      ValuesSourceType type,
      MappedFieldType fieldType,
      ValuesSource valuesSource,
      DocValueFormat format,
      Object missing) {
    this.type = type;
    this.fieldType = fieldType;
    this.valuesSource = valuesSource;
    this.format = format;
    this.missing = missing;
  }

  /**
   * Resolves the config of {@code field}; {@code valueType} (a field type name) and {@code
   * defaultType} stand for the type of an unmapped field. The script and time zone are unused.
   */
  public static ValuesSourceConfig resolveUnregistered(
      AggregationContext context,
      String valueType,
      String field,
      Object script,
      Object missing,
      ZoneId timeZone,
      String format,
      ValuesSourceType defaultType) {
    MappedFieldType fieldType = context.fieldType(field);
    String typeName = fieldType != null ? fieldType.typeName() : valueType;
    ValuesSourceType type = typeName == null ? defaultType : typeOf(typeName);
    String source = fieldType == null ? null : fieldType.name();
    boolean date = "date".equals(typeName);
    ValuesSource values;
    if (type == GeoValuesSourceType.GEOPOINT) {
      values = new GeoPointValuesSource(source, missing == null ? null : geoPoint(missing));
    } else if (type == CartesianValuesSourceType.POINT) {
      values = new CartesianPointValuesSource(source, missing == null ? null : point(missing));
    } else if (type == GeoValuesSourceType.GEO_SHAPE || type == CartesianValuesSourceType.SHAPE) {
      if (missing != null) {
        throw new IllegalArgumentException("[missing] is not supported on shape fields");
      }
      values = new GeoShapeValuesSource(source);
    } else if (type == CoreValuesSourceType.NUMERIC) {
      values =
          new NumericValuesSource(
              source,
              "double".equals(typeName) || "float".equals(typeName),
              missing == null ? null : number(missing, date));
    } else {
      values = null;
    }
    DocValueFormat docValueFormat =
        fieldType != null && date ? new DocValueFormat.DateTime(format) : DocValueFormat.RAW;
    return new ValuesSourceConfig(type, fieldType, values, docValueFormat, missing);
  }

  /** The values-source type of a mapped field type. */
  public static ValuesSourceType typeOf(String typeName) {
    return switch (typeName) {
      case "geo_point" -> GeoValuesSourceType.GEOPOINT;
      case "geo_shape" -> GeoValuesSourceType.GEO_SHAPE;
      case "point" -> CartesianValuesSourceType.POINT;
      case "shape" -> CartesianValuesSourceType.SHAPE;
      // Dates, booleans and the other listed types all map to NUMERIC here, and ip or range fields
      // fall to BYTES, whereas the host keeps separate types for them.
      case "long", "integer", "short", "byte", "double", "float", "date", "boolean" ->
          CoreValuesSourceType.NUMERIC;
      default -> CoreValuesSourceType.BYTES;
    };
  }

  private static GeoPoint geoPoint(Object value) {
    // Only "lat,lon" strings, [lon, lat] lists and lon/lat maps are read; geohash and WKT strings,
    // which the host's geo-point parsing accepts, fail here.
    double[] xy = pair(value, "lon", "lat");
    if (value instanceof String) {
      return new GeoPoint(xy[0], xy[1]); // "lat,lon"
    }
    return new GeoPoint(xy[1], xy[0]);
  }

  private static CartesianPoint point(Object value) {
    double[] xy = pair(value, "x", "y");
    return new CartesianPoint(xy[0], xy[1]);
  }

  /** Two numbers from a "a,b" string, a [x, y] list or a map of the two keys. */
  private static double[] pair(Object value, String x, String y) {
    try {
      if (value instanceof String s) {
        String[] parts = s.split(",");
        if (parts.length == 2) {
          return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        }
      } else if (value instanceof List<?> list && list.size() >= 2) {
        return new double[] {((Number) list.get(0)).doubleValue(), ((Number) list.get(1)).doubleValue()};
      } else if (value instanceof Map<?, ?> map && map.get(x) != null && map.get(y) != null) {
        return new double[] {
          ((Number) map.get(x)).doubleValue(), ((Number) map.get(y)).doubleValue()
        };
      }
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("[missing] cannot be read as a point: [" + value + "]", e);
    }
    throw new IllegalArgumentException("[missing] cannot be read as a point: [" + value + "]");
  }

  private static Number number(Object value, boolean date) {
    if (value instanceof Number n) {
      return n;
    }
    String text = String.valueOf(value);
    try {
      // A date missing value is read only as an ISO-8601 instant or a plain number of epoch
      // millis; the field's date format and date math such as now are not applied, unlike the
      // host.
      return date && text.matches(".*\\D.*") ? Instant.parse(text).toEpochMilli()
          : Double.parseDouble(text);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("[missing] cannot be read as a number: [" + value + "]", e);
    }
  }

  public boolean hasValues() {
    return fieldType != null || missing != null;
  }

  public ValuesSource getValuesSource() {
    return valuesSource;
  }

  public ValuesSourceType valueSourceType() {
    return type;
  }

  public DocValueFormat format() {
    return format;
  }

  /** The mapped field type, null when unmapped. */
  public MappedFieldType fieldType() {
    return fieldType;
  }

  /** The field and its field data, null when unmapped. */
  public FieldContext fieldContext() {
    if (fieldType == null) {
      return null;
    }
    String name = fieldType.name();
    Object fieldData =
        type == GeoValuesSourceType.GEOPOINT
            ? new AbstractLatLonPointIndexFieldData() {}
            : type == CartesianValuesSourceType.POINT ? new IndexCartesianPointFieldData() : null;
    return new FieldContext(name, fieldData);
  }

  public Object script() {
    return null;
  }

  public Object missing() {
    return missing;
  }

  /** The field an aggregation reads, and its field data. */
  public record FieldContext(String field, Object indexFieldData) {}
}
