package io.skylite.core.geo;

/** Stand-in for the host's Web Mercator tile arithmetic: zoom 0..29, row 0 at the north. */
public final class GeoTileUtils {
  public static final int MAX_ZOOM = 29;

  private GeoTileUtils() {}

  /** The precision, or an IllegalArgumentException outside 0..29. */
  public static int checkPrecisionRange(int precision) {
    if (precision < 0 || precision > MAX_ZOOM) {
      throw new IllegalArgumentException(
          "Invalid geotile_grid precision of " + precision + ". Must be between 0 and " + MAX_ZOOM
              + ".");
    }
    return precision;
  }

  /** The tile column of a longitude, clamped to [0, tiles - 1]. */
  public static int getXTile(double lon, long tiles) {
    long x = (long) Math.floor((lon + 180) / 360 * tiles);
    return (int) Math.max(0, Math.min(tiles - 1, x));
  }

  /** The tile row of a latitude (Web Mercator), clamped to [0, tiles - 1]. */
  public static int getYTile(double lat, long tiles) {
    double sin = Math.sin(Math.toRadians(lat));
    double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    long row = Double.isNaN(y) ? (lat > 0 ? 0 : tiles - 1) : (long) Math.floor(y * tiles);
    return (int) Math.max(0, Math.min(tiles - 1, row));
  }
}
