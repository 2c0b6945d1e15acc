package io.obronor.geo.processor;

import io.skylite.common.CheckedBiFunction;
import io.skylite.common.geometry.Geometry;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.geo.GeometryFormat;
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

public interface BaseGeometryIngestProcessor extends IngestProcessor {
    /** The field to get the geometry value from */
    String sourceField();

    /** The field to set the value to */
    String targetField();

    /** Should we ignore missing values. If false, an exception will be thrown */
    boolean ignoreMissing();

    /** The parser responsible for converting the geometry */
    GeometryParser parser();

    /** Implementation specific geometry processing function */
    CheckedBiFunction<Geometry, GeometryFormat, Geometry, Exception> processGeometry();

    default IngestDocument execute(IngestDocument ingestDocument) {
        Object obj = ingestDocument.getFieldValue(sourceField(), Object.class, ignoreMissing());
        if (obj == null && ignoreMissing()) {
            return ingestDocument;
        } else if (obj == null) {
            throw new IllegalArgumentException("field [" + sourceField() + "] is null, cannot process it.");
        } else if ((obj instanceof Map == false) && (obj instanceof String == false)) {
            throw new IllegalArgumentException("field [" + sourceField() + "] must be a WKT Shape or a GeoJSON Shape value");
        }

        // extract shape representation # hack
        Map<String, Object> valueWrapper = Map.of("shape", obj);
        MapXContentParser parser = new MapXContentParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.THROW_UNSUPPORTED_OPERATION, valueWrapper, MediaTypeRegistry.JSON);
        // run the parser
        try {
            parser.nextToken(); // START_OBJECT
            parser.nextToken(); // FIELD_NAME
            parser.nextToken(); // shape value
            GeometryFormat<Geometry> geometryFormat = parser().geometryFormat(parser);
            Geometry inGeometry = geometryFormat.fromXContent(parser);
            Geometry outGeometry = processGeometry().apply(inGeometry, geometryFormat);

            // Return the result of the processing as a map
            XContentBuilder newValueBuilder = MediaTypeRegistry.JSON.contentBuilder().startObject().field("val");
            geometryFormat.toXContent(outGeometry, newValueBuilder, ToXContent.EMPTY_PARAMS);
            newValueBuilder.endObject();
            final Map<String, Object> newObj = XContentHelper.convertToMap(
                    BytesReference.bytes(newValueBuilder),
                    true,
                    MediaTypeRegistry.JSON
            ).v2();
            // finally, set the value to the target field
            ingestDocument.setFieldValue(targetField(), newObj.get("val"));
            return ingestDocument;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid shape definition", e);
        }
    }
}
