package io.obronor.geo.processor.reprojection;

import java.io.IOException;
import java.util.Arrays;

/**
 * Resamples a raster in bounded strips of output rows, reading only the source rows
 * each strip needs and handing finished strips downstream as they are produced.
 *
 * The source row range that a set of output pixels needs depends on the interpolation:
 * nearest needs only the rows it rounds to, bilinear also needs the row below. The range
 * handled here is the single contiguous span from the first to the last source row any
 * of the strip's pixels reference.
 */
public final class StripedResampler {

    /** Default number of output rows per strip. */
    public static final int DEFAULT_STRIP_HEIGHT = 256;

    private StripedResampler() {}

    /** Reads the packed pixel bytes of source rows {@code [firstRow, firstRow + rows)}. */
    @FunctionalInterface
    public interface SourceRows {
        byte[] read(int firstRow, int rows) throws IOException;
    }

    /** Receives one resampled output strip, in output order. */
    @FunctionalInterface
    public interface StripSink {
        void accept(int firstOutputRow, int rows, byte[] pixels) throws IOException;
    }

    /** Reads the float samples of source rows {@code [firstRow, firstRow + rows)}. */
    @FunctionalInterface
    public interface SampleRows {
        float[] read(int firstRow, int rows) throws IOException;
    }

    /** Receives one resampled sample strip, in output order. */
    @FunctionalInterface
    public interface SampleSink {
        void accept(int firstOutputRow, int rows, float[] samples) throws IOException;
    }

    /** The contiguous source row span a set of output pixels depends on. */
    public record Band(int firstRow, int rows) {
        /** {@code true} when the span holds no source rows. */
        public boolean empty() {
            return rows <= 0;
        }
    }

    /**
     * Computes the source row span needed to resample the output pixel range
     * {@code [outRow0, outRow0 + nRows)}.
     */
    public static Band bandFor(RasterResampler.PixelMap map, int outRow0, int nRows,
                               RasterResampler.Interpolation interpolation, int sourceHeight) {
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        int from = outRow0 * map.width();
        int to = Math.min(map.size(), (outRow0 + nRows) * map.width());
        for (int index = from; index < to; index++) {
            float py = map.yAt(index % map.width(), index / map.width());
            if (Float.isNaN(py)) {
                continue;
            }
            int lowRow = (int) Math.floor(py);
            int highRow = interpolation == RasterResampler.Interpolation.BILINEAR
                    ? lowRow + 1
                    // nearest-neighbor reads at most the single row it rounds to
                    : Math.round(py);
            lo = Math.min(lo, lowRow);
            hi = Math.max(hi, highRow);
        }
        if (lo == Integer.MAX_VALUE) {
            return new Band(-1, 0);
        }
        int first = Math.max(0, lo);
        int last = Math.min(sourceHeight - 1, hi);
        return new Band(first, Math.max(0, last - first + 1));
    }

    /**
     * Resamples the whole output in bounded strips, pulling only each strip's source
     * band through {@code source} and handing finished strips to {@code sink}.
     */
    public static void resample(RasterResampler.PixelMap map, SourceRows source,
                                int sourceWidth, int sourceHeight, int bytesPerPixel,
                                RasterResampler.Interpolation interpolation, int stripRows,
                                StripSink sink) throws IOException {
        int rowsPerStrip = Math.max(1, stripRows);
        for (int outRow0 = 0; outRow0 < map.height(); outRow0 += rowsPerStrip) {
            int nRows = Math.min(rowsPerStrip, map.height() - outRow0);
            Band band = bandFor(map, outRow0, nRows, interpolation, sourceHeight);
            if (band.empty()) {
                // nothing in this strip samples the source: emit a zeroed strip
                sink.accept(outRow0, nRows, new byte[nRows * map.width() * bytesPerPixel]);
                continue;
            }
            byte[] bandPixels = source.read(band.firstRow(), band.rows());
            RasterResampler.PixelMap shifted = shift(map, outRow0, nRows, band.firstRow());
            sink.accept(outRow0, nRows,
                    RasterResampler.apply(bandPixels, sourceWidth, band.rows(), bytesPerPixel,
                            shifted, interpolation, null));
        }
    }

    /**
     * Float sample variant ({@link RasterResampler#applySamples}); strips that sample
     * no source pixel are filled with NaN.
     */
    public static void resampleSamples(RasterResampler.PixelMap map, SampleRows source,
                                       int sourceWidth, int sourceHeight, int bands,
                                       RasterResampler.Interpolation interpolation,
                                       int stripRows, SampleSink sink) throws IOException {
        int rowsPerStrip = Math.max(1, stripRows);
        for (int outRow0 = 0; outRow0 < map.height(); outRow0 += rowsPerStrip) {
            int nRows = Math.min(rowsPerStrip, map.height() - outRow0);
            Band band = bandFor(map, outRow0, nRows, interpolation, sourceHeight);
            if (band.empty()) {
                float[] nans = new float[nRows * map.width() * bands];
                Arrays.fill(nans, Float.NaN);
                sink.accept(outRow0, nRows, nans);
                continue;
            }
            float[] bandSamples = source.read(band.firstRow(), band.rows());
            RasterResampler.PixelMap shifted = shift(map, outRow0, nRows, band.firstRow());
            sink.accept(outRow0, nRows,
                    RasterResampler.applySamples(bandSamples, sourceWidth, band.rows(), bands,
                            shifted, interpolation));
        }
    }

    /**
     * Slices an output strip from {@code map} and rebases its y coordinates onto the
     * source band, preserving mapping kind and shape.
     */
    public static RasterResampler.PixelMap shift(RasterResampler.PixelMap map, int outRow0, int nRows, int bandFirstRow) {
        int width = map.width();
        if (map.separable()) {
            // y is stored per output row and x is shared, so only the strip's rows are rebased
            float[] rowY = new float[nRows];
            int nan = 0;
            for (int row = 0; row < nRows; row++) {
                float py = map.sourceY()[outRow0 + row];
                rowY[row] = Float.isNaN(py) ? Float.NaN : py - bandFirstRow;
                if (Float.isNaN(py)) {
                    nan += width;
                }
            }
            return RasterResampler.PixelMap.separable(map.sourceX(), rowY, width, nRows, nan);
        }
        float[] shiftedX = new float[nRows * width];
        float[] shiftedY = new float[nRows * width];
        int nan = 0;
        for (int index = 0; index < shiftedX.length; index++) {
            int source = outRow0 * width + index;
            float px = map.sourceX()[source];
            if (Float.isNaN(px)) {
                shiftedX[index] = Float.NaN;
                shiftedY[index] = Float.NaN;
                nan++;
            } else {
                shiftedX[index] = px;
                shiftedY[index] = map.sourceY()[source] - bandFirstRow;
            }
        }
        return RasterResampler.PixelMap.dense(shiftedX, shiftedY, width, nRows, nan);
    }
}
