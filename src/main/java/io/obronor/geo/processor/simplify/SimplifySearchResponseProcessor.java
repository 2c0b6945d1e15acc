/*
 * Simplifies a shape stored in each returned hit's source after the search runs. For every hit
 * with a source, processResponse reads the value at the source field, parses it as a geometry in
 * whatever format it appears in, simplifies it, and puts the result under the target field. The
 * source is re-serialized in its original content type only when the shape changed or the target
 * differs from the source field, so other hits keep their original bytes.
 */
package io.obronor.geo.processor.simplify;

import io.skylite.common.geometry.Geometry;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MapXContentParser;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentHelper;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.util.Map;

public class SimplifySearchResponseProcessor extends BaseSimplifyProcessor implements SearchResponseProcessor {

    SimplifySearchResponseProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing,
                                    double tolerance, GeometryProcessorFieldType shapeFieldType) {
        super(tag, description, field, targetField, ignoreMissing, tolerance, shapeFieldType);
    }

    public SearchResponse processResponse(SearchRequest request, SearchResponse response) throws Exception {
        for (SearchHit hit : response.getHits().getHits()) {
            // Hits without a stored source are skipped.
            if (hit.hasSource() == false) {
                continue;
            }

            // Converted to an ordered map; v1 holds the detected content type, reused when the
            // source is written back.
            var tuple = XContentHelper.convertToMap(hit.getSourceRef(), true, null);
            var source = tuple.v2();

            // A single top-level key lookup, so a dotted field name is matched literally. Only map
            // or string values are parsed; a missing field or any other value type leaves the hit
            // as it is.
            Object value = source.get(sourceField);
            if (value instanceof Map || value instanceof String) {
                // Wraps the value under a "shape" key so the parser sees an ordinary object with
                // one field.
                final MapXContentParser shapeParser = new MapXContentParser(
                        NamedXContentRegistry.EMPTY,
                        LoggingDeprecationHandler.INSTANCE,
                        Map.of("shape", value),
                        MediaTypeRegistry.JSON
                );
                // Three tokens move past START_OBJECT and the field name onto the shape value,
                // where format detection and parsing begin.
                shapeParser.nextToken();
                shapeParser.nextToken();
                shapeParser.nextToken();
                GeometryFormat<Geometry> geometryFormat = PARSER.geometryFormat(shapeParser);
                Geometry geometry = geometryFormat.fromXContent(shapeParser);
                Geometry simplified = simplifier.simplify(geometry);
                // Example: with target_field equal to field and nothing removed, the source is
                // left alone; with a different target_field, the shape is copied there even when
                // unchanged.
                if (simplified != geometry || targetField.equals(sourceField) == false) {
                    // Writes the geometry as the value of a temporary "v" field and reads it back,
                    // turning the format's output into plain maps or strings that can go into the
                    // source map.
                    XContentBuilder shapeBuilder =  MediaTypeRegistry.JSON.contentBuilder().startObject().field("v");
                    geometryFormat.toXContent(simplified, shapeBuilder, ToXContent.EMPTY_PARAMS);
                    shapeBuilder.endObject();
                    source.put(targetField, XContentHelper.convertToMap(BytesReference.bytes(shapeBuilder), true, MediaTypeRegistry.JSON).v2().get("v"));
                    // Rebuilds the whole source in the hit's original content type and replaces
                    // the hit's source bytes.
                    XContentBuilder result = XContentBuilder.builder(tuple.v1().xContent());
                    result.map(source);
                    hit.sourceRef(BytesReference.bytes(result));
                }
            }
        }
        return response;
    }

    public static final class Factory extends BaseSimplifyProcessor.Factory<SimplifySearchResponseProcessor>
            implements SearchProcessor.Factory<SimplifySearchResponseProcessor> {
        @Override
        protected SimplifySearchResponseProcessor create(String processorTag, String description, String field, String targetField,
                                                         boolean ignoreMissing, double tolerance, GeometryProcessorFieldType shapeFieldType) {
            return new SimplifySearchResponseProcessor(processorTag, description, field, targetField, ignoreMissing, tolerance, shapeFieldType);
        }

        @Override
        public SimplifySearchResponseProcessor create(Map<String, SearchProcessor.Factory<SimplifySearchResponseProcessor>> processorFactories, String tag,
                                                      String description, boolean ignoreFailure, Map<String, Object> config, SearchProcessor.PipelineContext pipelineContext) {
            // Delegates to the shared parsing create, passing null as the registry because that
            // method does not read it.
            return create(null, tag, description, config);
        }
    }
}
