package io.obronor.geo.mvt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Minimal protobuf wire-format writer: just enough to emit Vector Tiles, with no protoc-generated
 * classes and no library beyond {@code java.base}. The wire format has sharp edges - varints vs
 * fixed32, zigzag for sints, length-delimited framing - so this class is deliberately tiny and used
 * by exactly one emitter: {@link MvtWriter}.
 * <p>Buffered in memory with an exposed byte count: the byte length of a length-delimited message is
 * a prefix of its own encoding, so it cannot be known up front.
 */
final class ProtobufWriter {

    // The protobuf wire types this writer emits.
    static final int WIRE_VARINT = 0;
    static final int WIRE_LENGTH_DELIMITED = 2;
    static final int WIRE_FIXED32 = 5;

    static final int WIRE_FIXED64 = 1;

    private final ByteArrayOutputStream out;

    ProtobufWriter() {
        this(new ByteArrayOutputStream(4096));
    }

    /** Appends to a caller-owned buffer, e.g. so a feature inlines into its layer payload. */
    ProtobufWriter(ByteArrayOutputStream out) {
        this.out = out;
    }

    int size() {
        return out.size();
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }

    void tag(int fieldNumber, int wireType) {
        varint((fieldNumber << 3) | wireType);
    }

    void varint(long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    /** Zigzag + varint, the encoding for {@code sint64} (and MVT geometry coordinates). */
    void zigZag(long value) {
        varint((value << 1) ^ (value >> 63));
    }

    void bytes(int fieldNumber, byte[] bytes) {
        tag(fieldNumber, WIRE_LENGTH_DELIMITED);
        varint(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    void string(int fieldNumber, String value) {
        bytes(fieldNumber, value.getBytes(StandardCharsets.UTF_8));
    }

    void uint(int fieldNumber, long value) {
        tag(fieldNumber, WIRE_VARINT);
        varint(value);
    }

    /** {@code sint64}: negatives shrink to small varints instead of ten bytes. */
    void sint(int fieldNumber, long value) {
        tag(fieldNumber, WIRE_VARINT);
        zigZag(value);
    }

    void bool(int fieldNumber, boolean value) {
        tag(fieldNumber, WIRE_VARINT);
        varint(value ? 1 : 0);
    }

    void float32(int fieldNumber, float value) {
        tag(fieldNumber, WIRE_FIXED32);
        int bits = Float.floatToRawIntBits(value);
        for (int shift = 0; shift < 32; shift += 8) {
            out.write((bits >>> shift) & 0xFF);
        }
    }

    void float64(int fieldNumber, double value) {
        tag(fieldNumber, WIRE_FIXED64);
        long bits = Double.doubleToRawLongBits(value);
        for (int shift = 0; shift < 64; shift += 8) {
            out.write((int) ((bits >>> shift) & 0xFF));
        }
    }

    /** Embeds a completed sub-message as a length-delimited field. */
    void message(int fieldNumber, ProtobufWriter nested) {
        bytes(fieldNumber, nested.toByteArray());
    }

    void raw(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
