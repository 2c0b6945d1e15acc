package io.obronor.geo.processor.reprojection;

import io.skylite.geographic.referencing.CRSProviderInterface;

import java.util.Arrays;
import java.util.Locale;

/**
 * Warps raster pixels from one grid onto another with a
 * {@link PixelMap} between the two — the inverse mapping, because
 * resampling needs to ask of every TARGET cell where it came from, not
 * of every source cell where it lands.
 *
 * <p>Target pixels without a source are marked with {@link #NO_SOURCE}
 * in the map and written as the fill pixel (or zeros, or NaN samples).
 */
public final class RasterResampler {

    /**
     * A target grid's source coordinates, and the off-source bookkeeping
     * that rides along with them. Two layouts share this shape:
     *
     * <ul>
     *   <li><b>dense</b> — {@code sourceX} and {@code sourceY} run
     *       row-major with one entry per target pixel; off-source pixels
     *       carry a NaN in both. What a curved CRS needs, since every
     *       pixel sees its own source position.</li>
     *   <li><b>separable</b> ({@link #separable()}) — the two arrays are
     *       a per-column table for X and a per-row table for Y, read
     *       through the same {@code xAt}/{@code yAt} so applying one is
     *       the same loop as applying the other.</li>
     * </ul>
     *
     * <p>{@link #partiallyCovered()}, {@link #empty()} and {@link #bytes()}
     * mean the same thing in both layouts.
     *
     * @param outside target pixels whose source fell off the footprint
     */
    public record PixelMap(float[] sourceX, float[] sourceY,
                           int width, int height, int outside, boolean separable) {

        public static PixelMap dense(float[] sourceX, float[] sourceY,
                                     int width, int height, int outside) {
            return new PixelMap(sourceX, sourceY, width, height, outside, false);
        }

        public static PixelMap separable(float[] sourceXByCol, float[] sourceYByRow,
                                         int width, int height, int outside) {
            return new PixelMap(sourceXByCol, sourceYByRow, width, height, outside, true);
        }

        public float xAt(int col, int row) {
            return separable ? sourceX[col] : sourceX[row * width + col];
        }

        public float yAt(int col, int row) {
            return separable ? sourceY[row] : sourceY[row * width + col];
        }

        /** Some target pixels have no source. */
        public boolean partiallyCovered() {
            return outside > 0;
        }

        /** No target pixel has a source. */
        public boolean empty() {
            return outside == size();
        }

        public int size() {
            return width * height;
        }

        /** Memory held by the map's coordinate arrays. */
        public long bytes() {
            return (long) (sourceX.length + sourceY.length) * Float.BYTES;
        }
    }

    /** Off-footprint sample marker. */
    public static final float NO_SOURCE = Float.NaN;

    private RasterResampler() { }

    public enum Interpolation {
        /** Snap to the nearest source pixel. */
        NEAREST,
        /** Distance-weight the four nearest source pixels. */
        BILINEAR;

        /** Null or blank means {@link #NEAREST}; an unknown name is loud. */
        public static Interpolation of(String name) {
            if (name == null || name.isBlank()) {
                return NEAREST;
            }
            try {
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                        "[" + name + "] is not an interpolation; use nearest or bilinear");
            }
        }
    }

    /**
     * Inverse-map a target grid onto source pixel coordinates.
     *
     * <p>Every target pixel's <em>centre</em> is inverted through the CRS
     * handler. Pixels the handler cannot project, or that land outside the
     * source grid, are marked with {@link #NO_SOURCE}.
     */
    public static PixelMap map(CRSProviderInterface.CRSHandler<?> targetToSource,
                               Extent sourceExtent, int sourceWidth, int sourceHeight,
                               Extent targetExtent, int targetWidth, int targetHeight,
                               double tolerance) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("all image dimensions must be positive");
        }
        Sampler sampler = new Sampler(targetToSource, sourceExtent, sourceWidth, sourceHeight,
                targetExtent, targetWidth, targetHeight, tolerance);

        // First try the compact form: sample a handful of interior pixels
        // and see whether they land where a rectangular grid says they
        // should. Where they do, the map is stored in two vectors instead
        // of two full rasters.
        PixelMap compact = separableOrNull(sampler, targetWidth, targetHeight);
        if (compact != null) {
            return compact;
        }

        float[] sourceX = new float[targetWidth * targetHeight];
        float[] sourceY = new float[targetWidth * targetHeight];
        int outside = 0;
        for (int row = 0; row < targetHeight; row++) {
            for (int col = 0; col < targetWidth; col++) {
                int at = row * targetWidth + col;
                if (sampler.at(col, row)) {
                    sourceX[at] = (float) sampler.x;
                    sourceY[at] = (float) sampler.y;
                } else {
                    sourceX[at] = NO_SOURCE;
                    sourceY[at] = NO_SOURCE;
                    outside++;
                }
            }
        }
        return PixelMap.dense(sourceX, sourceY, targetWidth, targetHeight, outside);
    }

    /**
     * Whether the inverse mapping decomposes into a per-column X and a
     * per-row Y — true for an axis-aligned (affine) pair of grids, false
     * when a CRS curves the grid.
     *
     * <p>This measures rather than assumes: X is taken along the first row
     * and Y along the first column, then a coarse grid of interior samples
     * must agree with that prediction within {@link #SEPARABLE_TOLERANCE}.
     *
     * @return the separable map, or null when the samples disagree
     */
    private static PixelMap separableOrNull(Sampler sampler, int width, int height) {
        float[] xByCol = new float[width];
        float[] yByRow = new float[height];
        int outside = 0;
        for (int col = 0; col < width; col++) {
            xByCol[col] = sampler.at(col, 0) ? (float) sampler.x : NO_SOURCE;
        }
        for (int row = 0; row < height; row++) {
            yByRow[row] = sampler.at(0, row) ? (float) sampler.y : NO_SOURCE;
        }
        for (int k = 1; k < PROBES; k++) {
            int row = (int) ((long) k * (height - 1) / PROBES);
            for (int j = 1; j < PROBES; j++) {
                int col = (int) ((long) j * (width - 1) / PROBES);
                boolean inside = sampler.at(col, row);
                float predictedX = xByCol[col];
                float predictedY = yByRow[row];
                if (!inside || Float.isNaN(predictedX) || Float.isNaN(predictedY)) {
                    return null;
                }
                if (Math.abs(sampler.x - predictedX) > SEPARABLE_TOLERANCE
                        || Math.abs(sampler.y - predictedY) > SEPARABLE_TOLERANCE) {
                    return null;
                }
            }
        }
        for (int row = 0; row < height; row++) {
            if (Float.isNaN(yByRow[row])) {
                outside += width;
                // do not double-count a pixel off both axes below
            } else {
                for (int col = 0; col < width; col++) {
                    if (Float.isNaN(xByCol[col])) {
                        outside++;
                    }
                }
            }
        }
        return PixelMap.separable(xByCol, yByRow, width, height, outside);
    }

    /** Pixel units of disagreement an affine prediction may carry. */
    private static final double SEPARABLE_TOLERANCE = 0.01;

    /** Samples per axis checked before trusting a separable form. */
    private static final int PROBES = 9;

    /**
     * Reusable per-grid inverse projector, shared by the dense and
     * separable paths so both use the same pixel convention.
     */
    private static final class Sampler {
        private final CRSProviderInterface.CRSHandler<?> handler;
        private final Extent source;
        private final int sourceWidth;
        private final int sourceHeight;
        private final Extent target;
        private final int targetWidth;
        private final int targetHeight;
        private final double tolerance;
        private final double[] from = new double[2];
        private final double[] to = new double[2];
        private double x;
        private double y;

        Sampler(CRSProviderInterface.CRSHandler<?> handler, Extent source,
                int sourceWidth, int sourceHeight, Extent target,
                int targetWidth, int targetHeight, double tolerance) {
            this.handler = handler;
            this.source = source;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.target = target;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.tolerance = tolerance;
        }

        /** Project one target pixel centre; leaves {@code x}/{@code y} set. */
        boolean at(int col, int row) {
            double targetFraction = (col + 0.5) / targetWidth;
            double targetNorthFraction = (row + 0.5) / targetHeight;
            from[0] = target.west() + (target.east() - target.west()) * targetFraction;
            // Row 0 is north on both the target and the source side.
            from[1] = target.north() - (target.north() - target.south()) * targetNorthFraction;
            try {
                handler.reproject(from, to, tolerance);
            } catch (Exception e) {
                return false;    // no answer at all is off the footprint
            }
            double sourceWestFraction = (to[0] - source.west()) / (source.east() - source.west());
            double sourceNorthFraction = (source.north() - to[1]) / (source.north() - source.south());
            this.x = sourceWestFraction * sourceWidth - 0.5;
            this.y = sourceNorthFraction * sourceHeight - 0.5;
            return x >= -0.5 && x <= sourceWidth - 0.5
                    && y >= -0.5 && y <= sourceHeight - 0.5;
        }
    }

    /**
     * A grid's footprint. Creating one also enforces that the extent is a
     * real area, since a degenerate footprint would divide by zero.
     */
    public record Extent(double west, double south, double east, double north) {
        public Extent {
            if (east <= west || north <= south) {
                throw new IllegalArgumentException("extent must have positive area, got "
                        + "west=" + west + " east=" + east
                        + " south=" + south + " north=" + north);
            }
        }
    }

    /**
     * Warp an interleaved pixel buffer through a map.
     *
     * <p>Target pixels without a source are written with {@code fill}
     * verbatim, or zeros when {@code fill} is null.
     */
    public static byte[] apply(byte[] source, int sourceWidth, int sourceHeight, int bytesPerPixel,
                               PixelMap map, Interpolation how, byte[] fill) {
        if (bytesPerPixel <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("source dimensions and bytesPerPixel must be positive");
        }
        if (source.length < sourceWidth * sourceHeight * bytesPerPixel) {
            throw new IllegalArgumentException("source holds " + source.length
                    + " bytes, too few for " + sourceWidth + "x" + sourceHeight + " of " + bytesPerPixel);
        }
        if (fill != null && fill.length != bytesPerPixel) {
            throw new IllegalArgumentException(
                    "fill must be one pixel wide, got " + fill.length + " for " + bytesPerPixel);
        }
        byte[] out = new byte[map.size() * bytesPerPixel];
        apply(source, sourceWidth, sourceHeight, bytesPerPixel, map, how, fill, out);
        return out;
    }

    /**
     * Warp into a caller-owned buffer.
     */
    public static void apply(byte[] source, int sourceWidth, int sourceHeight, int bytesPerPixel,
                             PixelMap map, Interpolation how, byte[] fill, byte[] out) {
        for (int row = 0; row < map.height(); row++) {
            for (int col = 0; col < map.width(); col++) {
                int at = (row * map.width() + col) * bytesPerPixel;
                float sx = map.xAt(col, row);
                float sy = map.yAt(col, row);
                if (Float.isNaN(sx) || Float.isNaN(sy)) {
                    if (fill != null) {
                        System.arraycopy(fill, 0, out, at, bytesPerPixel);
                    } else {
                        Arrays.fill(out, at, at + bytesPerPixel, (byte) 0);
                    }
                } else if (how == Interpolation.BILINEAR) {
                    bilinear(source, sourceWidth, sourceHeight, bytesPerPixel, sx, sy, out, at);
                } else {
                    // Clamp rather than reject: a pixel whose centre
                    // rounds to the edge column is the grid's last
                    // column, not invalid.
                    int scol = clamp(Math.round(sx), sourceWidth);
                    int srow = clamp(Math.round(sy), sourceHeight);
                    System.arraycopy(source, (srow * sourceWidth + scol) * bytesPerPixel,
                            out, at, bytesPerPixel);
                }
            }
        }
    }

    /**
     * Warp float samples, interleaved per pixel, {@code bands} wide.
     * Target pixels without a source are written as {@code NaN}.
     */
    public static float[] applySamples(float[] source, int sourceWidth, int sourceHeight,
                                       int bands, PixelMap map, Interpolation how) {
        if (bands <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("source dimensions and bands must be positive");
        }
        if (source.length < sourceWidth * sourceHeight * bands) {
            throw new IllegalArgumentException("source holds " + source.length
                    + " samples, too few for " + sourceWidth + "x" + sourceHeight + " of " + bands);
        }
        float[] out = new float[map.size() * bands];
        for (int row = 0; row < map.height(); row++) {
            for (int col = 0; col < map.width(); col++) {
                int at = (row * map.width() + col) * bands;
                float sx = map.xAt(col, row);
                float sy = map.yAt(col, row);
                if (Float.isNaN(sx) || Float.isNaN(sy)) {
                    Arrays.fill(out, at, at + bands, Float.NaN);
                } else if (how == Interpolation.BILINEAR) {
                    bilinearSamples(source, sourceWidth, sourceHeight, bands, sx, sy, out, at);
                } else {
                    int scol = clamp(Math.round(sx), sourceWidth);
                    int srow = clamp(Math.round(sy), sourceHeight);
                    System.arraycopy(source, (srow * sourceWidth + scol) * bands, out, at, bands);
                }
            }
        }
        return out;
    }

    private static void bilinearSamples(float[] source, int width, int height, int bands,
                                        float sx, float sy, float[] out, int at) {
        int left = (int) Math.floor(sx);
        int top = (int) Math.floor(sy);
        double fx = sx - left;
        double fy = sy - top;
        for (int band = 0; band < bands; band++) {
            double value = 0;
            double weight = 0;
            for (int dy = 0; dy <= 1; dy++) {
                int row = top + dy;
                if (row < 0 || row >= height) {
                    continue;
                }
                for (int dx = 0; dx <= 1; dx++) {
                    int col = left + dx;
                    if (col < 0 || col >= width) {
                        continue;
                    }
                    float sample = source[(row * width + col) * bands + band];
                    if (Float.isNaN(sample)) {
                        continue; // no data does not contribute to an average
                    }
                    double w = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy);
                    if (w <= 0) {
                        continue;
                    }
                    value += w * sample;
                    weight += w;
                }
            }
            // No surviving neighbour means no data.
            out[at + band] = weight == 0 ? Float.NaN : (float) (value / weight);
        }
    }

    private static void bilinear(byte[] source, int width, int height, int bytesPerPixel,
                                 float sx, float sy, byte[] out, int at) {
        // Weight only the neighbours that exist and renormalise by their
        // total weight, so edge pixels are not darkened.
        int left = (int) Math.floor(sx);
        int top = (int) Math.floor(sy);
        double fx = sx - left;
        double fy = sy - top;
        for (int b = 0; b < bytesPerPixel; b++) {
            double value = 0;
            double weight = 0;
            for (int dy = 0; dy <= 1; dy++) {
                int row = top + dy;
                if (row < 0 || row >= height) {
                    continue;
                }
                for (int dx = 0; dx <= 1; dx++) {
                    int col = left + dx;
                    if (col < 0 || col >= width) {
                        continue;
                    }
                    double w = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy);
                    if (w <= 0) {
                        continue;
                    }
                    value += w * (source[(row * width + col) * bytesPerPixel + b] & 0xFF);
                    weight += w;
                }
            }
            out[at + b] = weight == 0 ? 0 : (byte) Math.round(value / weight);
        }
    }

    private static int clamp(int value, int limit) {
        return value < 0 ? 0 : Math.min(value, limit - 1);
    }

}
