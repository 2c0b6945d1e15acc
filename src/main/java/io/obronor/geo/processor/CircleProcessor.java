/*
 * The circle processor's home. Only its shape-type enum is here, which the ellipse processor shares
 * to choose between a polygon on the sphere and a planar one; the circle processor itself is not
 * part of this plug-in yet.
 */
package io.obronor.geo.processor;

import java.util.Arrays;
import java.util.Locale;

public final class CircleProcessor {

    private CircleProcessor() {
    }

    public enum CircleShapeFieldType {
        SHAPE,
        GEO_SHAPE;

        /** Case-insensitive: {@code geo_shape} or {@code shape}. */
        public static CircleShapeFieldType parse(String value) {
            for (CircleShapeFieldType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("illegal [shape_type] value [" + value + "]. valid values are "
                    + Arrays.toString(values()).toLowerCase(Locale.ROOT));
        }
    }
}
