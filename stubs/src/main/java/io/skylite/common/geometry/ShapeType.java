package io.skylite.common.geometry;

/** Stand-in for the host's geometry types; the names are the WKT keywords (BBOX for ENVELOPE). */
public enum ShapeType {
  POINT,
  MULTIPOINT,
  LINESTRING,
  MULTILINESTRING,
  POLYGON,
  MULTIPOLYGON,
  GEOMETRYCOLLECTION,
  LINEARRING,
  ENVELOPE,
  CIRCLE,
  ELLIPSE;

  public String wktName() {
    return this == ENVELOPE ? "BBOX" : name();
  }
}
