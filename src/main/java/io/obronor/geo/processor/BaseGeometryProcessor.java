package io.obronor.geo.processor;

import io.skylite.common.CheckedBiFunction;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import org.opensearch.common.geo.GeometryParser;

public abstract class BaseGeometryProcessor extends AbstractProcessor {
    protected static final GeometryParser PARSER = new GeometryParser(true, true, true);
    protected final String sourceField;
    protected final String targetField;
    protected final boolean ignoreMissing;
    protected final GeometryProcessorFieldType shapeFieldType;

    protected BaseGeometryProcessor(String tag, String description, String sourceField, String targetField,
                                  boolean ignoreMissing, GeometryProcessorFieldType shapeFieldType) {
        super(tag, description, true);
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.ignoreMissing = ignoreMissing;
        this.shapeFieldType = shapeFieldType;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public boolean isIgnoreMissing() {
        return ignoreMissing;
    }

    public GeometryProcessorFieldType shapeType() {
        return shapeFieldType;
    }

    /**
     * This is the method that will be used to process the geometry
     * implemented by the subclass
     * @param geometry - the geometry to process
     * @param geometryFormat - the geometry format to output the geometry in (for example, WKT or GeoJSON)
     * @return - the processed geometry
     * @throws Exception - if the geometry cannot be processed
     */
    public abstract Geometry processGeometry(Geometry geometry, GeometryFormat geometryFormat) throws Exception;

    /**
     * Returns a function for use with BaseGeometryIngestProcessor
     * that delegates to the processGeometry method
     *
     * @return - a function that can be used to process a geometry
     */
    protected CheckedBiFunction<Geometry, GeometryFormat, Geometry, Exception> getProcessGeometryFunction() {
        return this::processGeometry;
    }
}
