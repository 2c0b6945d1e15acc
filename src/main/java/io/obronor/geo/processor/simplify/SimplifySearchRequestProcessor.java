/*
 * Simplifies the shapes carried inside a search request's shape queries before the request runs.
 * processRequest walks the query tree with a ShapeQuerySimplifier visitor. The visitor picks
 * geo_shape or planar shape queries by the configured shape type, optionally narrowed to one
 * field, and replaces each inline shape with its simplified form. The query builders are changed
 * in place and the same request object is returned.
 */
package io.obronor.geo.processor.simplify;

import io.obronor.geo.search.query.ShapeQueryBuilder;
import io.skylite.common.geometry.Geometry;
import io.skylite.core.index.query.CheckedQueryShapeVisitor;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.util.Map;

import org.opensearch.index.query.AbstractGeometryQueryBuilder;
import org.opensearch.index.query.GeoShapeQueryBuilder;

public class SimplifySearchRequestProcessor extends BaseSimplifyProcessor implements SearchRequestProcessor {

    SimplifySearchRequestProcessor(String tag, String description, String field, double tolerance,
                                   GeometryProcessorFieldType shapeFieldType) {
        // The field selects which shape queries to simplify; the queries are changed in place.
        super(tag, description, field, field, false, tolerance, shapeFieldType);
    }

    public SearchRequest processRequest(SearchRequest request) throws Exception {
        // Requests without a source or a query pass through untouched.
        if (request == null || request.source() == null || request.source().query() == null) {
            return request;
        }
        QueryBuilder query = request.source().query();
        query.visit(new ShapeQuerySimplifier());
        // Sets the same query object back; the visitor has already modified its builders.
        request.source().query(query);
        return request;
    }

    private class ShapeQuerySimplifier extends CheckedQueryShapeVisitor<ShapeQuerySimplifier, QueryBuilder, Exception> {
        @Override
        public QueryBuilder visit(QueryBuilder qb) {
            // A GEO_SHAPE processor touches only GeoShapeQueryBuilder; every other shape type
            // touches only ShapeQueryBuilder.
            boolean ofType = shapeFieldType == GeometryProcessorFieldType.GEO_SHAPE ? qb instanceof GeoShapeQueryBuilder : qb instanceof ShapeQueryBuilder;
            if (ofType == false) {
                return qb;
            }
            AbstractGeometryQueryBuilder<?> shapeQuery = (AbstractGeometryQueryBuilder<?>) qb;
            // With no field configured, every query of the matching type is simplified; otherwise
            // only queries on that exact field name.
            if (sourceField != null && sourceField.equals(shapeQuery.fieldName()) == false) {
                return qb;
            }
            Geometry shape = shapeQuery.shape();
            if (shape == null) {
                // The query may reference an indexed shape instead of carrying one.
                return qb;
            }
            Geometry simplified = simplifier.simplify(shape);
            // The setter is called only when the simplifier returned a new instance, so unchanged
            // queries are left untouched.
            if (simplified != shape) {
                shapeQuery.shape(simplified);
            }
            return qb;
        }

        @Override
        protected ShapeQuerySimplifier newInstance() {
            // Returns a fresh visitor of the same kind; it holds no state beyond the enclosing
            // processor.
            return new ShapeQuerySimplifier();
        }
    }

    public static final class Factory extends BaseSimplifyProcessor.Factory<SimplifySearchRequestProcessor>
            implements SearchProcessor.Factory<SimplifySearchRequestProcessor> {

        @Override
        protected String readField(String processorTag, Map<String, Object> config) {
            // Unlike the base factory, the field is optional here: a missing key yields null, and
            // any other value is taken by its string form.
            Object field = config.remove("field");
            return field == null ? null : field.toString();
        }

        @Override
        protected SimplifySearchRequestProcessor create(String processorTag, String description, String field, String targetField,
                                                        boolean ignoreMissing, double tolerance, GeometryProcessorFieldType shapeFieldType) {
            // The constructor uses the field as both source and target and sets ignoreMissing to
            // false.
            return new SimplifySearchRequestProcessor(processorTag, description, field, tolerance, shapeFieldType);
        }

        @Override
        public SimplifySearchRequestProcessor create(Map<String, SearchProcessor.Factory<SimplifySearchRequestProcessor>> processorFactories, String tag,
                                                     String description, boolean ignoreFailure, Map<String, Object> config, SearchProcessor.PipelineContext pipelineContext) {
            // Delegates to the shared parsing create, passing null as the registry because that
            // method does not read it.
            return create(null, tag, description, config);
        }
    }
}
