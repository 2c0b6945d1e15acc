/*
 * Turns an ellipse read from a document field into a polygon approximation and writes it back to
 * the document. The factory reads the field names, error distance and shape type from the
 * processor config. execute then reads the source value and parses it as text or as an object. It
 * rejects anything that is not an ellipse, picks a side count from the axes and error distance,
 * and builds a polygon for the configured shape type. The polygon is stored in the target field in
 * the same format it was read in.
 */
package io.obronor.geo.processor;

import io.skylite.common.geometry.Ellipse;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.Polygon;
import io.skylite.common.geometry.ShapeType;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.common.xcontent.XContentType;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.geo.CircleUtils;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.core.xcontent.DeprecationHandler;
import io.skylite.core.xcontent.MapXContentParser;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentHelper;

import java.util.Map;

import org.opensearch.common.geo.GeometryParser;

public class EllipseProcessor extends AbstractProcessor implements IngestProcessor {
    public static final String TYPE = "ellipse";

    private final String field;
    private final String targetField;
    private final boolean ignoreMissing;
    /**
     * Passed with the ellipse's two semi-axes in meters to choose the number of polygon sides; the
     * factory stores the absolute value of the configured number.
     */
    private final double errorDistance;
    private final CircleProcessor.CircleShapeFieldType ellipseShapeFieldType;

    static final GeometryParser PARSER = new GeometryParser(true, true, true);

    EllipseProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing, double errorDistance,
                     CircleProcessor.CircleShapeFieldType ellipseShapeFieldType) {
        super(tag, description);
        this.field = field;
        this.targetField = targetField;
        this.ignoreMissing = ignoreMissing;
        this.errorDistance = errorDistance;
        this.ellipseShapeFieldType = ellipseShapeFieldType;
    }

    @Override
    public IngestDocument execute(IngestDocument ingestDocument) {
        // With ignoreMissing true, a missing path yields null instead of an error, and the next
        // branch then returns the document unchanged.
        Object obj = ingestDocument.getFieldValue(field, Object.class, ignoreMissing);
        if (obj == null && ignoreMissing) {
            return ingestDocument;
        } else if (obj == null) {
            throw new IllegalArgumentException("field [" + field + "] is null, cannot process it.");
        } else if ((obj instanceof Map == false) && (obj instanceof String == false)) {
            throw new IllegalArgumentException("field [" + field + "] must be a WKT-like Ellipse (e.g., " +
                    "ELLIPSE(centerX centerY semiMajorAxis semiMinorAxis rotationAngle) or a JSON formatted Ellipse.");
        }

        // extract shape representation # hack
        Map<String, Object> valueWrapper = Map.of("shape", obj);
        // Wrapping the value under a single key lets the map parser emit an ordinary object token
        // stream, whatever the value's own type is.
        MapXContentParser parser = new MapXContentParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.THROW_UNSUPPORTED_OPERATION, valueWrapper, MediaTypeRegistry.JSON);
        // run the parser
        try {
            // These three calls move past the opening brace and the "shape" key, so geometryFormat
            // and fromXContent both start on the value itself.
            parser.nextToken(); // START_OBJECT
            parser.nextToken(); // FIELD_NAME
            parser.nextToken(); // shape value
            // The format is chosen from the value token, text or object, and is reused below to
            // write the result back in the same representation.
            GeometryFormat<Geometry> geometryFormat = PARSER.geometryFormat(parser);
            Geometry geometry = geometryFormat.fromXContent(parser);
            // The cast below relies on this check; points, polygons and other types stop here.
            if (ShapeType.ELLIPSE.equals(geometry.type()) == false) {
                throw new IllegalArgumentException("found [" + geometry.type() + "] instead of ellipse");
            }
            Ellipse ellipse = (Ellipse) geometry;
            int numSides = CircleUtils.ellipseToPolygonNumSides(
                    ellipse.getSemiMajorAxisMeters(),
                    ellipse.getSemiMinorAxisMeters(),
                    errorDistance);
            // This switch expression must name every CircleShapeFieldType constant, so adding a
            // constant needs a new case here.
            Geometry polygonizedEllipse = switch(ellipseShapeFieldType) {
                case GEO_SHAPE -> CircleUtils.ellipseToRegularGeoShapePolygon(ellipse, numSides);
                case SHAPE -> CircleUtils.createRegularEllipsePolygon(ellipse, numSides);
            };

            // Return the result of the processing as a map
            XContentBuilder newValueBuilder = MediaTypeRegistry.JSON.contentBuilder().startObject().field("val");
            geometryFormat.toXContent(polygonizedEllipse, newValueBuilder, ToXContent.EMPTY_PARAMS);
            newValueBuilder.endObject();
            final Map<String, Object> newObj = XContentHelper.convertToMap(
                    BytesReference.bytes(newValueBuilder),
                    true,
                    XContentType.JSON
            ).v2();
            // finally, set the value to the target field
            ingestDocument.setFieldValue(targetField, newObj.get("val"));
            return ingestDocument;
        } catch (Exception e) {
            // Any failure in the try block, including the non-ellipse check, surfaces as this one
            // exception with the original as its cause.
            throw new IllegalArgumentException("invalid ellipse definition", e);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    String field() {
        return field;
    }

    String targetField() {
        return targetField;
    }

    double errorDistance() {
        return errorDistance;
    }

    CircleProcessor.CircleShapeFieldType shapeType() {
        return ellipseShapeFieldType;
    }


    public static final class Factory implements AbstractProcessor.Factory<EllipseProcessor> {
        @Override
        public EllipseProcessor create(
                Map<String, AbstractProcessor.Factory<?>> registry,
                String processorTag,
                String description,
                Map<String, Object> config
        ) {
            // field is required; target_field falls back to it, so by default the polygon
            // overwrites the source value, and ignore_missing falls back to false.
            String field = ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "field");
            String targetField = ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "target_field", field);
            boolean ignoreMissing = ConfigurationUtils.readBooleanProperty(TYPE, processorTag, config, "ignore_missing", false);
            // error_distance has no default here, and Math.abs makes -5 and 5 give the same
            // processor.
            double errorDistance = Math.abs(
                    ConfigurationUtils.readDoubleProperty(
                            TYPE,
                            processorTag,
                            config,
                            "error_distance"
                    )
            );
            // shape_type also has no default; it becomes the enum that execute switches on.
            CircleProcessor.CircleShapeFieldType ellipseFieldType =
                    CircleProcessor.CircleShapeFieldType
                            .parse(
                                    ConfigurationUtils.readStringProperty(
                                            TYPE,
                                            processorTag,
                                            config,
                                            "shape_type"
                                    )
                            );

            return new EllipseProcessor(
                    processorTag,
                    description,
                    field,
                    targetField,
                    ignoreMissing,
                    errorDistance,
                    ellipseFieldType
            );

        }
    }
}
