package io.skylite.geographic.referencing;

import java.util.Locale;

/** Stand-in for the host's kind of shape field a geometry processor writes for. */
public enum GeometryProcessorFieldType {
  GEO_SHAPE,
  SHAPE;

  /** Case-insensitive; accepts {@link #toString()}. */
  public static GeometryProcessorFieldType parse(String value) {
    for (GeometryProcessorFieldType type : values()) {
      if (type.name().equalsIgnoreCase(value)) {
        return type;
      }
    }
    throw new IllegalArgumentException(
        "illegal shape_type [" + value + "], expected one of [geo_shape, shape]");
  }

  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }
}
