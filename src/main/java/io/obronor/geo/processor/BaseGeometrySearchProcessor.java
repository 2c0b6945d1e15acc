package io.obronor.geo.processor;

import org.opensearch.common.geo.GeometryParser;

public interface BaseGeometrySearchProcessor {
    /** The field to get the geometry value from */
    String sourceField();

    /** The field to set the value to */
    String targetField();

    /** Should we ignore missing values. If false, an exception will be thrown */
    boolean ignoreMissing();

    /** The parser responsible for converting the geometry */
    GeometryParser parser();
}
