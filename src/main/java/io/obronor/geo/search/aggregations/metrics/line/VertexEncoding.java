package io.obronor.geo.search.aggregations.metrics.line;

import org.apache.lucene.geo.GeoEncodingUtils;
import org.apache.lucene.util.NumericUtils;

/** Encodes vertex coordinates into a single long slot and decodes them back. */
public enum VertexEncoding {
    /** Quantized lon/lat, two 32 bit values per slot; decoding approximates. */
    GEO {
        @Override
        public long encode(double x, double y) {
            return (((long) GeoEncodingUtils.encodeLatitude(y)) << 32) | (GeoEncodingUtils.encodeLongitude(x) & 0xFFFFFFFFL);
        }

        @Override
        public double decodeX(long vertex) {
            return GeoEncodingUtils.decodeLongitude((int) vertex);
        }

        @Override
        public double decodeY(long vertex) {
            return GeoEncodingUtils.decodeLatitude((int) (vertex >>> 32));
        }

        @Override
        public double effectiveArea(long vertexA, long vertexB, long vertexC) {
            // Local frame centered at B: longitude deltas are scaled by the latitude scale
            // at B and wrapped into [-180, 180] so a dateline-crossing triple is measured
            // on the short side.
            double latB = decodeY(vertexB);
            double kx = LatitudeScale.at((int) (vertexB >>> 32));
            double ax = normalizeLonDelta(decodeX(vertexA) - decodeX(vertexB)) * kx;
            double ay = decodeY(vertexA) - latB;
            double cx = normalizeLonDelta(decodeX(vertexC) - decodeX(vertexB)) * kx;
            double cy = decodeY(vertexC) - latB;
            return 0.5 * Math.abs(ax * cy - ay * cx);
        }

        private double normalizeLonDelta(double delta) {
            if (delta > 180) {
                return delta - 360;
            } else if (delta < -180) {
                return delta + 360;
            }
            return delta;
        }
    },
    /** Float coordinates as sortable int bits, two 32 bit values per slot. */
    CARTESIAN {
        @Override
        public long encode(double x, double y) {
            return (((long) NumericUtils.floatToSortableInt((float) x)) << 32) | (NumericUtils.floatToSortableInt((float) y) & 0xFFFFFFFFL);
        }

        @Override
        public double decodeX(long vertex) {
            return NumericUtils.sortableIntToFloat((int) (vertex >>> 32));
        }

        @Override
        public double decodeY(long vertex) {
            return NumericUtils.sortableIntToFloat((int) vertex);
        }

        @Override
        public double effectiveArea(long vertexA, long vertexB, long vertexC) {
            double bx = decodeX(vertexB);
            double by = decodeY(vertexB);
            double ax = decodeX(vertexA) - bx;
            double ay = decodeY(vertexA) - by;
            double cx = decodeX(vertexC) - bx;
            double cy = decodeY(vertexC) - by;
            return 0.5 * Math.abs(ax * cy - ay * cx);
        }
    };

    public abstract long encode(double x, double y);

    public abstract double decodeX(long vertex);

    public abstract double decodeY(long vertex);

    /**
     * Unsigned area of the triangle (a, b, c) in the encoding's planar frame, centered at b.
     */
    public abstract double effectiveArea(long vertexA, long vertexB, long vertexC);
}
