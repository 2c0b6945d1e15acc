/*
 * Builds an ingest processor that reprojects a geometry field from a source CRS to a target CRS
 * and can optionally pass the result through IndexableGeometry.ensureIndexable. The Factory reads
 * the processor's config map and calls the full constructor. The function returned by
 * processGeometry() first reprojects through the inherited processGeometry(geometry, format), then
 * applies the indexable step if the flag was set. The accessor overrides expose the inherited
 * source field, target field, ignore-missing flag and shared parser.
 */
package io.obronor.geo.processor.reprojection;

import io.obronor.geo.processor.BaseGeometryIngestProcessor;
import io.skylite.common.CheckedBiFunction;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.util.Map;
import java.util.Optional;

import org.opensearch.common.geo.GeometryParser;

public class ReprojectionIngestProcessor extends BaseReprojectionProcessor implements BaseGeometryIngestProcessor {

    /**
     * Fixed at construction; the shorter constructor always sets it to false.
     */
    private final boolean ensureIndexable;
    /**
     * True only for GEO_SHAPE; any other shape type passes false to ensureIndexable.
     */
    private final boolean geographic;

    ReprojectionIngestProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing, String fromCRS, String toCRS, double tolerance, GeometryProcessorFieldType shapeFieldType, Optional<String> crsProvider, boolean ensureIndexable) {
        super(tag, description, field, targetField, ignoreMissing, fromCRS, toCRS, tolerance, shapeFieldType, crsProvider);
        this.ensureIndexable = ensureIndexable;
        this.geographic = shapeFieldType == GeometryProcessorFieldType.GEO_SHAPE;
    }

    /**
     * Keeps ensureIndexable off, so the reprojected geometry is returned exactly as
     * processGeometry produced it.
     */
    ReprojectionIngestProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing, String fromCRS, String toCRS, double tolerance, GeometryProcessorFieldType shapeFieldType, Optional<String> crsProvider) {
        this(tag, description, field, targetField, ignoreMissing, fromCRS, toCRS, tolerance, shapeFieldType, crsProvider, false);
    }

    @Override public String sourceField() { return sourceField; }

    @Override public String targetField() { return targetField; }

    @Override public boolean ignoreMissing() { return ignoreMissing; }

    @Override public GeometryParser parser() { return PARSER; }

    @Override
    public CheckedBiFunction<Geometry, GeometryFormat, Geometry, Exception> processGeometry() {
        // Each call reprojects and then optionally makes the result indexable; the format is used
        // only by the reprojection step.
        return (geometry, format) -> reprojectAndEnsureIndexable(geometry, format);
    }

    private Geometry reprojectAndEnsureIndexable(Geometry geometry, GeometryFormat format) throws Exception {
        Geometry reprojected = processGeometry(geometry, format);
        // Reprojection always runs first, so ensureIndexable receives coordinates already in the
        // target CRS.
        return ensureIndexable ? IndexableGeometry.ensureIndexable(reprojected, geographic) : reprojected;
    }

    public final static class Factory implements AbstractProcessor.Factory<ReprojectionIngestProcessor> {
        @Override
        public ReprojectionIngestProcessor create(Map<String, AbstractProcessor.Factory<?>> registry, String processorTag, String description, Map<String, Object> config)  {
            final String field = ConfigurationUtils.readStringProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "field");
            // target_field defaults to the value read for field, so without it the result is
            // written under the same field name.
            final String targetField = ConfigurationUtils.readStringProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "target_field", field);
            final boolean ignoreMissing = ConfigurationUtils.readBooleanProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "ignore_missing", false);
            final String srcCRS = ConfigurationUtils.readStringProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "source_crs");
            final String trgtCRS = ConfigurationUtils.readStringProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "target_crs", BaseReprojectionProcessor.DEFAULT_TARGET_CRS);
            final double tolerance = ConfigurationUtils.readDoubleProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "tolerance", 0.01D);
            // shape_type defaults to GEO_SHAPE's string form, which makes geographic true in the
            // constructor.
            final GeometryProcessorFieldType shapeFieldType = GeometryProcessorFieldType.parse(ConfigurationUtils.readStringProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "shape_type", GeometryProcessorFieldType.GEO_SHAPE.toString()));
            // when true, the reprojected geometry is made indexable before it is returned
            final boolean ensureIndexable = ConfigurationUtils.readBooleanProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "ensure_indexable", false);
            // A missing "provider" key gives Optional.empty() when readOptionalStringProperty
            // returns null.
            Optional<String> provider = Optional.ofNullable(ConfigurationUtils.readOptionalStringProperty(BaseReprojectionProcessor.TYPE.getPreferredName(), processorTag, config, "provider"));

            return new ReprojectionIngestProcessor(processorTag, description, field, targetField, ignoreMissing, srcCRS, trgtCRS, tolerance, shapeFieldType, provider, ensureIndexable);
        }

    }
}
