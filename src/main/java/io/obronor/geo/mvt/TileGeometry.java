package io.obronor.geo.mvt;

/**
 * Web-Mercator tile-coordinate math (the slippy-map / XYZ scheme). A tile {@code z/x/y} is a cell
 * of the {@code 2^z x 2^z} grid; the world is one tile across at zoom 0. Longitude maps linearly to
 * {@code x}; latitude is stretched by the Mercator projection to the asinh of its tan, which is
 * clamped to {@link #MAX_LATITUDE} because the projection blows up at the poles.
 */
final class TileGeometry {
    /** The Web-Mercator latitude clamp. */
    static final double MAX_LATITUDE = 85.0511287798066;

    private TileGeometry() {
    }

    /** Tiles per axis at the given zoom. */
    static long tilesAcross(final int zoom) {
        return 1L << zoom;
    }

    /** Longitude to (fractional) tile-grid x: 0 at -180, {@code tilesAcross(zoom)} at +180. */
    static double xOf(final double longitude, final int zoom) {
        return (longitude + 180.0) / 360.0 * tilesAcross(zoom);
    }

    /**
     * Latitude to (fractional) tile-grid y with the top of the grid at +{@link #MAX_LATITUDE} -
     * tile y grows southward, as raster tiles do.
     */
    static double yOf(final double latitude, final int zoom) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double radians = Math.toRadians(clamped);
        double mercator = Math.log(Math.tan(radians) + 1.0 / Math.cos(radians));
        return (1.0 - mercator / Math.PI) / 2.0 * tilesAcross(zoom);
    }

    /** Inverse of {@link #xOf(double, int)}: tile-grid x back to longitude. */
    static double longitudeOf(final double x, final int zoom) {
        return x / tilesAcross(zoom) * 360.0 - 180.0;
    }

    /** Inverse of {@link #yOf(double, int)}: tile-grid y back to (clamped-projection) latitude. */
    static double latitudeOf(final double y, final int zoom) {
        double mercator = Math.PI * (1.0 - 2.0 * y / tilesAcross(zoom));
        return Math.toDegrees(Math.atan(Math.sinh(mercator)));
    }

    /** True iff {@code x} and {@code y} index a tile that exists at {@code zoom}. */
    static boolean isValid(final int zoom, final long x, final long y) {
        if (zoom < 0 || zoom > 29) {
            return false;
        }
        long across = tilesAcross(zoom);
        return x >= 0 && x < across && y >= 0 && y < across;
    }
}
