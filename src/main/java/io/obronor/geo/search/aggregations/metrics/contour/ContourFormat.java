/*
 * Names the two encodings for contour bands, parses user input case-insensitively and sends the
 * choice over the stream as an enum. toWkb first sums the exact byte size and then fills a
 * little-endian buffer of that size, so the sizing pass and the writing pass must stay in step.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/**
 * How the contour bands are encoded on the wire.
 */
public enum ContourFormat implements Writeable {

    GEOJSON,
    WKB;

    /** Reads a format a user has asked for, naming the ones that exist when they ask for a wrong one. */
    public static ContourFormat parse(String name) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the default locale, so "geojson"
            // becomes GEOJSON.
            return ContourFormat.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Rethrown so the message names the valid choices. A null name instead throws
            // NullPointerException from toUpperCase.
            throw new IllegalArgumentException(
                    "[format] must be one of [geojson, wkb], but was [" + name + "]");
        }
    }

    public static ContourFormat readFrom(StreamInput in) throws IOException {
        return in.readEnum(ContourFormat.class);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeEnum(this);
    }

    /** Encodes the polygons as a little-endian WKB MultiPolygon. */
    public static byte[] toWkb(List<double[][]> polygons) {
        // Nine header bytes: byte order, type and polygon count. Each polygon adds nine more plus
        // four per ring, and each double takes eight. For example, one polygon with one ring of 10
        // doubles needs 9 + 9 + 4 + 80 = 102 bytes.
        int size = 1 + 4 + 4;
        for (double[][] polygon : polygons) {
            size += 1 + 4 + 4 + 4 * polygon.length;
            for (double[] ring : polygon) {
                size += 8 * ring.length;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // 1 marks little-endian, and 6 is the WKB MultiPolygon type.
        buffer.put((byte) 1);
        buffer.putInt(6);
        buffer.putInt(polygons.size());
        for (double[][] polygon : polygons) {
            buffer.put((byte) 1);
            // Each member polygon repeats the byte-order flag, and 3 is the Polygon type.
            buffer.putInt(3);
            buffer.putInt(polygon.length);
            for (double[] ring : polygon) {
                // The point count is half the interleaved x, y length.
                buffer.putInt(ring.length / 2);
                for (int i = 0; i + 1 < ring.length; i += 2) {
                    buffer.putDouble(ring[i]);
                    buffer.putDouble(ring[i + 1]);
                }
            }
        }
        return buffer.array();
    }

    @Override
    public String toString() {
        // Lower-case, matching what parse accepts and the names in its error message.
        return name().toLowerCase(Locale.ROOT);
    }
}
