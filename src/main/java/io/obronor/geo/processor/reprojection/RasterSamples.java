package io.obronor.geo.processor.reprojection;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * One source tile's pixel grid, opened for row-band reads.
 *
 * <p>Samples are returned as floats, interleaved per pixel over every
 * band, with no-data values mapped to {@link #NODATA}. Floating-point
 * rasters are read as floats rather than integers so their values are
 * not truncated.
 */
final class RasterSamples implements Closeable {

    /** No-data marker, matching the resampler's convention. */
    static final float NODATA = Float.NaN;

    private final ImageReader reader;
    private final ImageInputStream stream;
    private final int width;
    private final int height;
    private final int bands;
    private final double nodata;
    private final boolean hasNodata;
    private final boolean floatingPoint;

    private RasterSamples(ImageReader reader,
                          ImageInputStream stream,
                          int width, int height, int bands,
                          double nodata, boolean hasNodata, boolean floatingPoint) {
        this.reader = reader;
        this.stream = stream;
        this.width = width;
        this.height = height;
        this.bands = bands;
        this.nodata = nodata;
        this.hasNodata = hasNodata;
        this.floatingPoint = floatingPoint;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    boolean floatingPoint() {
        return floatingPoint;
    }

    int bands() {
        return bands;
    }

    boolean hasNodata() {
        return hasNodata;
    }

    /** The raster's own no-data value; meaningful only when {@link #hasNodata()}. */
    double nodata() {
        return nodata;
    }

    /**
     * Open an encoded tile for row-band reads.
     *
     * @return the view, or null when the bytes are empty or no reader
     *         accepts them
     */
    static RasterSamples open(byte[] encoded, Double nodata) {
        if (encoded == null || encoded.length == 0) {
            return null;
        }
        try {
            ImageInputStream stream =
                    ImageIO.createImageInputStream(new ByteArrayInputStream(encoded));
            if (stream == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                stream.close();
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                // Band count and data type come from a one-pixel probe read.
                ImageReadParam probe = reader.getDefaultReadParam();
                probe.setSourceRegion(new Rectangle(0, 0, 1, 1));
                Raster sample = reader.read(0, probe).getRaster();
                int bands = sample.getNumBands();
                int dataType = sample.getDataBuffer().getDataType();
                boolean floating = dataType == DataBuffer.TYPE_FLOAT
                        || dataType == DataBuffer.TYPE_DOUBLE;
                return new RasterSamples(reader, stream,
                        reader.getWidth(0), reader.getHeight(0), bands,
                        nodata == null ? 0 : nodata, nodata != null, floating);
            } catch (IOException | RuntimeException e) {
                reader.dispose();
                stream.close();
                return null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Read a row band as interleaved float samples, {@code bands} wide
     * per pixel.
     *
     * @param firstRow top of the band, clamped to the raster
     * @param rows     height of the band, clamped likewise
     * @return {@code width * rows * bands} samples in pixel space, no-data
     *         already mapped to {@link #NODATA}
     */
    float[] samples(int firstRow, int rows) throws IOException {
        int from = Math.max(0, Math.min(firstRow, height - 1));
        int count = Math.max(1, Math.min(rows, height - from));
        ImageReadParam param = reader.getDefaultReadParam();
        param.setSourceRegion(new Rectangle(0, from, width, count));
        Raster region = reader.read(0, param).getRaster();
        float[] out = new float[width * count * bands];
        int[] ints = new int[width * count];
        float[] floats = new float[width * count];
        boolean floating = isFloatingPoint(region);
        for (int band = 0; band < bands; band++) {
            if (floating) {
                region.getSamples(region.getMinX(), region.getMinY(),
                        width, count, band, floats);
            } else {
                region.getSamples(region.getMinX(), region.getMinY(),
                        width, count, band, ints);
            }
            for (int at = 0; at < width * count; at++) {
                float value = floating ? floats[at] : ints[at];
                out[at * bands + band] = isNodata(value) ? NODATA : value;
            }
        }
        return out;
    }

    private boolean isNodata(float value) {
        if (Float.isNaN(value)) {
            return true;
        }
        if (!hasNodata) {
            return false;
        }
        // Compare with a tolerance relative to the no-data value's
        // magnitude, since the sample has been rounded through float.
        double magnitude = Math.max(Math.abs(nodata), 1.0);
        return Math.abs(value - nodata) <= magnitude * 1e-6;
    }

    private static boolean isFloatingPoint(Raster raster) {
        int type = raster.getSampleModel().getDataType();
        return type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE;
    }

    @Override
    public void close() {
        reader.dispose();
        try {
            stream.close();
        } catch (IOException ignored) {
            // Closing a memory stream cannot meaningfully fail.
        }
    }
}
