package io.obronor.geo.processor.reprojection;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A window onto a stored raster that pulls source pixel strips on demand: {@link #rows(int, int)}
 * reads only the rows a pass needs, and the output is built strip by strip with a {@link PngWriter}.
 *
 * <p>Rows are read as packed ARGB and re-split into interleaved R, G, B, A bytes, always 4 bytes
 * per pixel.
 */
final class RasterImage implements Closeable {

    /** ARGB is always packed four bytes wide. */
    static final int BANDS = 4;

    private final ImageReader reader;
    private final ImageInputStream stream;
    private final int width;
    private final int height;

    private RasterImage(ImageReader reader, ImageInputStream stream, int width, int height) {
        this.reader = reader;
        this.stream = stream;
        this.width = width;
        this.height = height;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    int bytesPerPixel() {
        return BANDS;
    }

    /**
     * Opens the stored bytes as a region-readable image, or null when they are empty, no reader
     * recognises them or reading fails.
     */
    static RasterImage open(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            return null;
        }
        try {
            ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(encoded));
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
                return new RasterImage(reader, stream, reader.getWidth(0), reader.getHeight(0));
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
     * The pixels of rows {@code [firstRow, firstRow + rows)}, clamped to the image, interleaved
     * R, G, B, A at 8 bits.
     */
    byte[] rows(int firstRow, int rows) throws IOException {
        int from = Math.max(0, Math.min(firstRow, height - 1));
        int count = Math.max(1, Math.min(rows, height - from));
        ImageReadParam param = reader.getDefaultReadParam();
        param.setSourceRegion(new Rectangle(0, from, width, count));
        BufferedImage band = reader.read(0, param);

        byte[] pixels = new byte[width * count * BANDS];
        int[] argb = band.getRGB(0, 0, width, count, null, 0, width);
        for (int at = 0; at < argb.length; at++) {
            int pixel = argb[at];
            int out = at * BANDS;
            pixels[out] = (byte) ((pixel >> 16) & 0xFF);
            pixels[out + 1] = (byte) ((pixel >> 8) & 0xFF);
            pixels[out + 2] = (byte) (pixel & 0xFF);
            pixels[out + 3] = (byte) ((pixel >>> 24) & 0xFF);
        }
        return pixels;
    }

    @Override
    public void close() {
        reader.dispose();
        try {
            stream.close();
        } catch (IOException e) {
            // nothing useful to do with a failed close
        }
    }

    /**
     * Accumulates an output strip at a time into an {@code ARGB} image and encodes it as PNG once
     * at the end.
     */
    static final class PngWriter {

        private final BufferedImage out;
        private final int width;

        PngWriter(int width, int height) {
            this.out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            this.width = width;
        }

        /** Writes a strip of {@code rows} rows given as interleaved R, G, B, A bytes. */
        void strip(int firstRow, int rows, byte[] pixels) {
            int[] argb = new int[width * rows];
            for (int at = 0; at < argb.length; at++) {
                int in = at * BANDS;
                argb[at] = ((pixels[in + 3] & 0xFF) << 24) | ((pixels[in] & 0xFF) << 16) | ((pixels[in + 1] & 0xFF) << 8) | (pixels[
                    in + 2]
                    & 0xFF);
            }
            out.setRGB(0, firstRow, width, rows, argb, 0, width);
        }

        byte[] encode() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bytes);
            return bytes.toByteArray();
        }
    }
}
