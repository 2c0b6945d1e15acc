/*
 * Adapts the shared simplify processor to the ingest pipeline. It exposes its configured source
 * field, target field, ignore-missing flag and the inherited parser through
 * BaseGeometryIngestProcessor. As the geometry function it supplies a method reference to the
 * inherited processGeometry.
 */
package io.obronor.geo.processor.simplify;

import io.obronor.geo.processor.BaseGeometryIngestProcessor;
import io.skylite.common.CheckedBiFunction;
import io.skylite.common.geometry.Geometry;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import org.opensearch.common.geo.GeometryParser;

public class SimplifyIngestProcessor extends BaseSimplifyProcessor implements BaseGeometryIngestProcessor {

    SimplifyIngestProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing,
                            double tolerance, GeometryProcessorFieldType shapeFieldType) {
        super(tag, description, field, targetField, ignoreMissing, tolerance, shapeFieldType);
    }

    @Override
    public String sourceField() {
        return sourceField;
    }

    @Override
    public String targetField() {
        return targetField;
    }

    @Override
    public boolean ignoreMissing() {
        return ignoreMissing;
    }

    @Override
    public GeometryParser parser() {
        return PARSER;
    }

    @Override
    public CheckedBiFunction<Geometry, GeometryFormat, Geometry, Exception> processGeometry() {
        // Bound to this instance, so the returned function uses this processor's simplifier and
        // tolerance.
        return this::processGeometry;
    }

    /**
     * Supplies only the constructor call; all configuration parsing happens in
     * BaseSimplifyProcessor.Factory.
     */
    public static final class Factory extends BaseSimplifyProcessor.Factory<SimplifyIngestProcessor> {
        @Override
        protected SimplifyIngestProcessor create(String processorTag, String description, String field, String targetField,
                                                 boolean ignoreMissing, double tolerance, GeometryProcessorFieldType shapeFieldType) {
            return new SimplifyIngestProcessor(processorTag, description, field, targetField, ignoreMissing, tolerance, shapeFieldType);
        }
    }
}
