package io.obronor.geo.mvt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles Vector Tile ({@code .mvt}) payloads ({@code vector_tile.proto}): one byte array per tile,
 * with each {@link Layer} serialized as soon as it is {@linkplain Layer#close() closed}, then
 * discarded - a tile is many layers of possibly many features and they are not all held in memory at
 * once. A layer no feature was written against is omitted.
 */
public final class MvtWriter {

    /** Protobuf field numbers from {@code vector_tile.proto}. */
    private static final int TILE_LAYERS = 3;

    private static final int LAYER_NAME = 1;
    private static final int LAYER_FEATURES = 2;
    private static final int LAYER_KEYS = 3;
    private static final int LAYER_VALUES = 4;
    private static final int LAYER_EXTENT = 5;
    private static final int LAYER_VERSION = 15;

    private static final int FEATURE_ID = 1;
    private static final int FEATURE_TAGS = 2;
    private static final int FEATURE_TYPE = 3;
    private static final int FEATURE_GEOMETRY = 4;

    private static final int VALUE_STRING = 1;
    private static final int VALUE_FLOAT = 2;
    private static final int VALUE_DOUBLE = 3;
    private static final int VALUE_INT64 = 4;
    private static final int VALUE_UINT64 = 5;
    private static final int VALUE_SINT64 = 6;
    private static final int VALUE_BOOL = 7;

    /** Vector tile spec version written into every layer. */
    private static final int VERSION = 2;

    /** Geometry command ids. */
    private static final int COMMAND_MOVE_TO = 1;

    private static final int COMMAND_LINE_TO = 2;
    private static final int COMMAND_CLOSE_PATH = 7;

    /** Feature geometry types. */
    public enum GeometryType {
        POINT(1),
        LINE_STRING(2),
        POLYGON(3);

        private final int id;

        GeometryType(final int id) {
            this.id = id;
        }
    }

    private final ProtobufWriter tile = new ProtobufWriter();

    /**
     * Opens a layer. Layers may be opened and closed in any order before {@link #toByteArray()}.
     */
    public Layer layer(final String name, final int extent) {
        return new Layer(name, extent);
    }

    /** The tile as its wire bytes; equivalent to concatenating the closed layers. */
    public byte[] toByteArray() {
        return tile.toByteArray();
    }

    /** Bytes in the tile so far. */
    public int size() {
        return tile.size();
    }

    /**
     * One layer under construction. Features buffer locally and the keys/values tables are interned
     * per layer (they are layer-scoped in the format), so layers are independent of one another up
     * to {@link #close()}.
     */
    public final class Layer implements AutoCloseable {
        private final String name;
        private final int extent;
        private final ByteArrayOutputStream features = new ByteArrayOutputStream(4096);
        private final Map<String, Integer> keys = new LinkedHashMap<>();
        private final Map<Object, Integer> values = new LinkedHashMap<>();
        private final List<Object> valueOrder = new ArrayList<>();
        private int featureCount;
        private boolean closed;

        private Layer(final String name, final int extent) {
            this.name = name;
            this.extent = extent;
        }

        /** Features written so far. */
        public int featureCount() {
            return featureCount;
        }

        /**
         * Appends one feature.
         *
         * @param id      the feature id, or {@code null} to omit it
         * @param type    the geometry type
         * @param parts   the geometry as command parts: {@code [x, y, x, y, ...]} per part (a point
         *                part is a MoveTo, a line part a MoveTo + LineTo, a polygon ring a MoveTo +
         *                LineTo with an explicit ClosePath); must already be tile-local coordinates
         *                (see {@link TileRenderer}). A part of fewer than one pair is skipped
         * @param tags    attributes; {@code null} values are skipped (MVT has no
         *                representation for them)
         */
        public void feature(
                final Long id,
                final GeometryType type,
                final List<int[]> parts,
                final Map<String, Object> tags) {
            ProtobufWriter feature = new ProtobufWriter();
            if (id != null) {
                feature.uint(FEATURE_ID, id);
            }
            if (tags != null && !tags.isEmpty()) {
                ProtobufWriter tagValues = new ProtobufWriter();
                for (Map.Entry<String, Object> tag : tags.entrySet()) {
                    if (tag.getValue() == null) {
                        continue;
                    }
                    tagValues.varint(intern(keys, tag.getKey()));
                    tagValues.varint(internValue(tag.getValue()));
                }
                byte[] packed = tagValues.toByteArray();
                if (packed.length > 0) {
                    feature.tag(FEATURE_TAGS, ProtobufWriter.WIRE_LENGTH_DELIMITED);
                    feature.varint(packed.length);
                    feature.raw(packed);
                }
            }
            feature.uint(FEATURE_TYPE, type.id);
            encodeGeometry(feature, type, parts);
            // Tile.Layer.features is repeated, so each feature is its own length-delimited message
            // appended to the layer payload as it arrives - no feature-vector to hold.
            ProtobufWriter framed = new ProtobufWriter(features);
            framed.tag(LAYER_FEATURES, ProtobufWriter.WIRE_LENGTH_DELIMITED);
            byte[] body = feature.toByteArray();
            framed.varint(body.length);
            framed.raw(body);
            featureCount++;
        }

        /**
         * Serializes the layer into the enclosing tile. A layer with no features is dropped (see
         * class doc).
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (featureCount == 0) {
                return;
            }
            ProtobufWriter layer = new ProtobufWriter();
            layer.uint(LAYER_VERSION, VERSION);
            layer.string(LAYER_NAME, name);
            layer.raw(features.toByteArray());
            for (String key : keys.keySet()) {
                layer.string(LAYER_KEYS, key);
            }
            for (Object value : valueOrder) {
                layer.message(LAYER_VALUES, encodeValue(value));
            }
            layer.uint(LAYER_EXTENT, extent);
            tile.message(TILE_LAYERS, layer);
        }

        private int intern(final Map<String, Integer> table, final String key) {
            return table.computeIfAbsent(key, ignored -> table.size());
        }

        private int internValue(final Object value) {
            Integer index = values.get(value);
            if (index != null) {
                return index;
            }
            int next = valueOrder.size();
            values.put(value, next);
            valueOrder.add(value);
            return next;
        }

        /**
         * Encodes one tag value into its {@code Value} message. Booleans ride on {@code bool_value}
         * so consumers can branch on type instead of parsing "true"/"false" back out of a string.
         */
        private ProtobufWriter encodeValue(final Object value) {
            ProtobufWriter encoded = new ProtobufWriter();
            if (value instanceof String string) {
                encoded.string(VALUE_STRING, string);
            } else if (value instanceof Boolean flag) {
                encoded.bool(VALUE_BOOL, flag);
            } else if (value instanceof Float number) {
                encoded.float32(VALUE_FLOAT, number);
            } else if (value instanceof Double number) {
                encoded.float64(VALUE_DOUBLE, number);
            } else if (value instanceof Long number) {
                if (number >= 0) {
                    encoded.uint(VALUE_UINT64, number);
                } else {
                    encoded.sint(VALUE_SINT64, number);
                }
            } else if (value instanceof Number number) {
                // Any other number is written as int64 of its long value
                encoded.uint(VALUE_INT64, number.longValue());
            } else {
                encoded.string(VALUE_STRING, String.valueOf(value));
            }
            return encoded;
        }
    }

    /**
     * Encodes geometry parts as MVT command integers. Every coordinate is a delta from the cursor,
     * which carries over from one part to the next and starts at zero for the feature.
     */
    private static void encodeGeometry(
            final ProtobufWriter feature,
            final GeometryType type,
            final List<int[]> parts) {
        ProtobufWriter geometry = new ProtobufWriter();
        int px = 0;
        int py = 0;
        for (int[] part : parts) {
            if (part.length < 2) {
                continue;
            }
            int vertices = part.length / 2;
            // Polygon rings arrive closed; MVT closes with ClosePath, so the duplicate first/last
            // vertex is dropped.
            if (type == GeometryType.POLYGON
                    && vertices > 1
                    && part[0] == part[2 * (vertices - 1)]
                    && part[1] == part[2 * vertices - 1]) {
                vertices--;
            }
            if (vertices == 0) {
                continue;
            }
            if (type == GeometryType.POINT) {
                geometry.varint(command(COMMAND_MOVE_TO, vertices));
                for (int i = 0; i < vertices; i++) {
                    geometry.zigZag(part[2 * i] - px);
                    geometry.zigZag(part[2 * i + 1] - py);
                    px = part[2 * i];
                    py = part[2 * i + 1];
                }
                continue;
            }
            geometry.varint(command(COMMAND_MOVE_TO, 1));
            geometry.zigZag(part[0] - px);
            geometry.zigZag(part[1] - py);
            px = part[0];
            py = part[1];
            if (vertices > 1) {
                geometry.varint(command(COMMAND_LINE_TO, vertices - 1));
                for (int i = 1; i < vertices; i++) {
                    geometry.zigZag(part[2 * i] - px);
                    geometry.zigZag(part[2 * i + 1] - py);
                    px = part[2 * i];
                    py = part[2 * i + 1];
                }
            }
            if (type == GeometryType.POLYGON) {
                geometry.varint(command(COMMAND_CLOSE_PATH, 1));
            }
        }
        byte[] bytes = geometry.toByteArray();
        if (bytes.length == 0) {
            return;
        }
        feature.tag(FEATURE_GEOMETRY, ProtobufWriter.WIRE_LENGTH_DELIMITED);
        feature.varint(bytes.length);
        feature.raw(bytes);
    }

    private static int command(final int id, final int count) {
        return (id & 0x7) | (count << 3);
    }
}
