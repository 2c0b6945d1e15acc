/*
 * Holds the shared setup and behaviour of the simplify processors. Each instance wraps one
 * GeometrySimplifier built from a tolerance and a shape type, and every geometry it processes goes
 * straight to that simplifier. The nested Factory turns a processor config map into a field,
 * target field, ignore-missing flag, tolerance and shape type, then passes them to a subclass's
 * create method. The ingest, search-request and search-response processors therefore share one
 * parsing path.
 */
package io.obronor.geo.processor.simplify;

import io.obronor.geo.processor.BaseGeometryProcessor;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ParseField;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.util.Map;

public abstract class BaseSimplifyProcessor extends BaseGeometryProcessor {
    public final static ParseField TYPE = new ParseField("simplify");

    protected final GeometrySimplifier simplifier;

    protected BaseSimplifyProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing,
                                    double tolerance, GeometryProcessorFieldType shapeFieldType) {
        super(tag, description, field, targetField, ignoreMissing, shapeFieldType);
        // Only GEO_SHAPE makes the simplifier geographic, so coordinates are read as longitude and
        // latitude and the tolerance as metres; any other type uses the coordinates as they are.
        this.simplifier = new GeometrySimplifier(tolerance, shapeFieldType == GeometryProcessorFieldType.GEO_SHAPE);
    }

    public String getType() {
        return TYPE.getPreferredName();
    }

    public double tolerance() {
        return simplifier.tolerance();
    }

    @Override
    public Geometry processGeometry(Geometry inGeometry, GeometryFormat geometryFormat) {
        // Returns the input instance itself when nothing was removed, which callers use to detect
        // a change by reference.
        return simplifier.simplify(inGeometry);
    }

    public abstract static class Factory<T extends BaseSimplifyProcessor>
            implements AbstractProcessor.Factory<T> {

        @Override
        public T create(Map<String, AbstractProcessor.Factory<?>> registry, String processorTag,
                        String description, Map<String, Object> config) {
            final String type = TYPE.getPreferredName();

            // Subclasses may override readField; the search-request factory makes the field
            // optional, so field can be null here.
            String field = readField(processorTag, config);
            String targetField;
            // Without a field, target_field stays optional and may be null; with one, it defaults
            // to the field, so results overwrite the source value.
            if (field == null) {
                targetField = ConfigurationUtils.readOptionalStringProperty(type, processorTag, config, "target_field");
            } else {
                targetField = ConfigurationUtils.readStringProperty(type, processorTag, config, "target_field", field);
            }

            boolean ignoreMissing = ConfigurationUtils.readBooleanProperty(type, processorTag, config, "ignore_missing", false);

            // The key is removed rather than read, so it counts as consumed. A Number or any value
            // whose string parses is accepted: 0.5 and "0.5" both give 0.5, while "abc" raises
            // NumberFormatException and becomes a configuration error.
            final Object obj = config.remove("tolerance");
            if (obj == null) {
                throw ConfigurationUtils.newConfigurationException(type, processorTag, "tolerance", "required property is missing");
            }
            final double tolerance;
            try {
                tolerance = obj instanceof Number ? ((Number) obj).doubleValue() : Double.parseDouble(obj.toString());
            } catch (final NumberFormatException e) {
                throw ConfigurationUtils.newConfigurationException(type, processorTag, "tolerance",
                    "must be a number, but was [" + obj + "]");
            }
            // Rejects NaN, infinities, zero and negatives here, so the error names the processor
            // tag instead of coming from the simplifier's own constructor check.
            if (Double.isFinite(tolerance) == false || tolerance <= 0d) {
                throw ConfigurationUtils.newConfigurationException(type, processorTag, "tolerance",
                    "must be a positive distance, but was [" + obj + "]");
            }

            // shape_type defaults to GEO_SHAPE when absent.
            GeometryProcessorFieldType shapeFieldType = GeometryProcessorFieldType.parse(
                    ConfigurationUtils.readStringProperty(type, processorTag, config, "shape_type", GeometryProcessorFieldType.GEO_SHAPE.toString())
            );

            return create(processorTag, description, field, targetField, ignoreMissing, tolerance, shapeFieldType);
        }

        protected String readField(String processorTag, Map<String, Object> config) {
            return ConfigurationUtils.readStringProperty(TYPE.getPreferredName(), processorTag, config, "field");
        }

        protected abstract T create(String processorTag, String description, String field, String targetField, boolean ignoreMissing,
                                    double tolerance, GeometryProcessorFieldType shapeFieldType);
    }
}
