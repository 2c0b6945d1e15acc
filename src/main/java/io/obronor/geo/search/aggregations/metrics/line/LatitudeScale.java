package io.obronor.geo.search.aggregations.metrics.line;

import org.apache.lucene.geo.GeoEncodingUtils;

/**
 * Read-only lookup of the metric latitude scale {@code cos(latitude)} for every latitude band of
 * the encoded latitude, taken at the band's centre.
 */
final class LatitudeScale {

    private static final int BITS = 12;
    private static final int BANDS = 1 << BITS;
    private static final int SHIFT = 32 - BITS;
    private static final int OFFSET = BANDS / 2;

    private static final double[] COSINE = new double[BANDS];

    static {
        for (int band = 0; band < BANDS; band++) {
            final long centre = ((long) (band - OFFSET) << SHIFT) + (1L << SHIFT) / 2;
            final double latitude = GeoEncodingUtils.decodeLatitude((int) centre);
            COSINE[band] = Math.max(0, Math.cos(Math.toRadians(Math.max(-90, Math.min(90, latitude)))));
        }
    }

    private LatitudeScale() {}

    static double at(final int encodedLatitude) {
        return COSINE[(encodedLatitude >> SHIFT) + OFFSET];
    }
}
