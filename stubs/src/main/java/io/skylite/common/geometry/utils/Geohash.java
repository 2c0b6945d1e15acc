/*
 * Decodes a geohash of one to twelve base-32 characters to its cell centre, five bits per
 * character halving the current range.
 */
package io.skylite.common.geometry.utils;

/** Stand-in for the host's geohash decoding: the centre of a geohash cell. */
public final class Geohash {
  private static final String BASE_32 = "0123456789bcdefghjkmnpqrstuvwxyz";

  private Geohash() {}

  public static double decodeLongitude(String geohash) {
    return decode(geohash)[0];
  }

  public static double decodeLatitude(String geohash) {
    return decode(geohash)[1];
  }

  /** {lon, lat} of the cell centre; bits alternate lon, lat, starting with lon. */
  private static double[] decode(String geohash) {
    if (geohash == null || geohash.isEmpty() || geohash.length() > 12) {
      throw new IllegalArgumentException("[" + geohash + "] is not a valid geohash");
    }
    double[] lo = {-180, -90};
    double[] hi = {180, 90};
    int bit = 0;
    for (char c : geohash.toCharArray()) {
      int value = BASE_32.indexOf(c);
      if (value < 0) {
        throw new IllegalArgumentException("[" + geohash + "] is not a valid geohash: unsupported"
            + " character [" + c + "]");
      }
      for (int mask = 16; mask > 0; mask >>= 1, bit++) {
        int axis = bit % 2;
        double mid = (lo[axis] + hi[axis]) / 2;
        if ((value & mask) != 0) {
          lo[axis] = mid;
        } else {
          hi[axis] = mid;
        }
      }
    }
    return new double[] {(lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2};
  }
}
