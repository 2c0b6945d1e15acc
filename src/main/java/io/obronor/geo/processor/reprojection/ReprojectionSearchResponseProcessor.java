/*
 * Reprojects geometry stored in each search hit's _source before the response is returned. For
 * each hit whose source holds sourceField as a map or a string, it parses the geometry, finds its
 * GeometryFormat, reprojects it through processGeometry and writes the result as WKT under
 * targetField. It then re-serializes the source in its original content type. Hits with no source,
 * without the field, or with a value of another type pass through unchanged. The Factory works as
 * in the request processor, delegating to the inherited four-argument create.
 */
package io.obronor.geo.processor.reprojection;

import io.obronor.geo.processor.BaseGeometrySearchProcessor;
import io.skylite.common.collect.Tuple;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.utils.WellKnownText;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ParseField;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MapXContentParser;
import io.skylite.core.xcontent.MediaType;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentHelper;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.opensearch.common.geo.GeometryParser;

public class ReprojectionSearchResponseProcessor extends BaseReprojectionProcessor implements BaseGeometrySearchProcessor, SearchResponseProcessor {

    protected ReprojectionSearchResponseProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing, String fromCRS, String toCRS, double tolerance, GeometryProcessorFieldType shapeFieldType, Optional<String> crsProvider) {
        super(tag, description, field, targetField, ignoreMissing, fromCRS, toCRS, tolerance, shapeFieldType, crsProvider);
    }

    @Override public String sourceField() { return sourceField; }

    @Override public String targetField() { return targetField; }

    @Override public boolean ignoreMissing() { return ignoreMissing; }

    @Override public GeometryParser parser() { return PARSER; }

    public SearchResponse processResponse(SearchRequest request, SearchResponse response) throws Exception {
        // Hits are modified in place, and the same response object is returned.
        SearchHit[] hits = response.getHits().getHits();
        for (SearchHit hit : hits) {
            Map<String, DocumentField> fields = hit.getFields();
            if (fields.containsKey(sourceField)) {
            }

            if (hit.hasSource()) {
                BytesReference sourceRef = hit.getSourceRef();
                // Passes ordered=false, giving a plain map plus the content type of the stored
                // bytes; that type is reused when the source is rebuilt.
                Tuple<? extends MediaType, Map<String, Object>> typeAndSourceMap = XContentHelper.convertToMap(sourceRef, false, null);
                Map<String, Object> sourceAsMap = typeAndSourceMap.v2();
                if (sourceAsMap.containsKey(sourceField)) {
                    Object geometryMap =  sourceAsMap.get(sourceField);

                    // Only map or string values are parsed; other forms, such as arrays, are left
                    // as they are.
                    if (geometryMap instanceof Map || geometryMap instanceof String) {

                        Geometry inGeometry = parser().parseGeometry(geometryMap);

                        // Wraps the raw value under a single key so the token stream opens with an
                        // object; the key name only has to match that one entry.
                        XContentParser parser = new MapXContentParser(
                                NamedXContentRegistry.EMPTY,
                                LoggingDeprecationHandler.INSTANCE,
                                Collections.singletonMap(ParseField.CommonFields.NULL_VALUE.getPreferredName(), geometryMap),
                                MediaTypeRegistry.JSON
                        );
                        // These three steps must stay in this order so the parser rests on the
                        // value itself when geometryFormat inspects it.
                        parser.nextToken(); // START_OBJECT
                        parser.nextToken(); // FIELD_NAME
                        parser.nextToken(); // shape value

                        GeometryFormat format = parser().geometryFormat(parser);
                        Geometry outGeometry = processGeometry(inGeometry, format);

                        // The output is always WKT whatever the input form was; the detected
                        // format only reaches processGeometry. If targetField equals sourceField,
                        // the original value is overwritten.
                        sourceAsMap.put(targetField, WellKnownText.INSTANCE.toWKT(outGeometry));

                        // Rebuilds with the content type detected at conversion, so JSON stays
                        // JSON and other xcontent types keep their type.
                        final XContentBuilder builder = XContentBuilder.builder(typeAndSourceMap.v1().xContent());
                        builder.map(sourceAsMap);

                        // Swaps in the rebuilt bytes, so later consumers of this hit see the added
                        // or replaced field.
                        hit.sourceRef(BytesReference.bytes(builder));
                    }
                }
            }
        }

        return response;
    }

    public static final class Factory extends BaseReprojectionProcessor.Factory<ReprojectionSearchResponseProcessor> implements SearchProcessor.Factory<ReprojectionSearchResponseProcessor> {

        @Override
        public ReprojectionSearchResponseProcessor create(Map<String, AbstractProcessor.Factory<?>> registry, String processorTag, String description, boolean ignoreMissing, Map<String, Object> config, String field, String targetField, String srcCRS, String trgtCRS, double tolerance, GeometryProcessorFieldType shapeFieldType, Optional<String> crsProvider) {
            return new ReprojectionSearchResponseProcessor(processorTag, description, field, targetField, ignoreMissing, srcCRS, trgtCRS, tolerance, shapeFieldType, crsProvider);
        }

        @Override
        public ReprojectionSearchResponseProcessor create(Map<String, SearchProcessor.Factory<ReprojectionSearchResponseProcessor>> processorFactories, String tag, String description, boolean ignoreFailure, Map<String, Object> config, SearchProcessor.PipelineContext pipelineContext) throws Exception {
            // ignoreFailure and pipelineContext are dropped; parsing and construction go through
            // the inherited create and the long overload above.
            return create(null, tag, description, config);
        }
    }
}
