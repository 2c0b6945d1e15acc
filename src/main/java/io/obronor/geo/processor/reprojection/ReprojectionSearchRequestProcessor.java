/*
 * Rewrites geometry inside a search request's query so that shapes given in the source CRS reach
 * the index in the target CRS. processRequest walks the query tree with a
 * ReprojectionQueryVisitor. geo_shape and shape queries have their shape replaced by the output of
 * processGeometry. Geo bounding box queries have their two corner points reprojected in place
 * through the CRS handler, and all other query builders are returned untouched. The Factory's
 * request-pipeline create delegates to the inherited four-argument create, while the long overload
 * builds the instance from already-parsed values.
 */
package io.obronor.geo.processor.reprojection;

import io.obronor.geo.processor.BaseGeometrySearchProcessor;
import io.obronor.geo.search.query.ShapeQueryBuilder;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.geo.GeoPoint;
import io.skylite.core.index.query.CheckedQueryShapeVisitor;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.geographic.referencing.CRSProviderInterface;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.util.Map;
import java.util.Optional;

import org.opensearch.common.geo.GeometryParser;
import org.opensearch.index.query.AbstractGeometryQueryBuilder;
import org.opensearch.index.query.GeoBoundingBoxQueryBuilder;
import org.opensearch.index.query.GeoShapeQueryBuilder;

public class ReprojectionSearchRequestProcessor extends BaseReprojectionProcessor implements BaseGeometrySearchProcessor, SearchRequestProcessor {

    protected ReprojectionSearchRequestProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing, String fromCRS, String toCRS, double tolerance, GeometryProcessorFieldType shapeFieldType, Optional<String> crsProvider) {
        super(tag, description, field, targetField, ignoreMissing, fromCRS, toCRS, tolerance, shapeFieldType, crsProvider);
    }

    @Override public String sourceField() { return sourceField; }

    @Override public String targetField() { return targetField; }

    @Override public boolean ignoreMissing() { return ignoreMissing; }

    @Override public GeometryParser parser() { return PARSER; }

    /**
     * Throws IllegalArgumentException naming the tag when the request or its source is null.
     * Matching queries are changed in place, and the same request object is returned.
     */
    public SearchRequest processRequest(SearchRequest request) throws Exception {
        if(request == null || request.source() == null) {
            throw new IllegalArgumentException("failure processing reprojection search request processor [" + tag + "] search request must not be null");
        }

        QueryBuilder qb = request.source().query();
        // a request without a query has nothing to reproject
        if (qb != null) {
            ReprojectionQueryVisitor reprojectionVisitor = new ReprojectionQueryVisitor();
            qb.visit(reprojectionVisitor);
            // Stores the same root builder back; the rewrites already happened on the builder
            // objects the visitor reached.
            request.source().query(qb);
        }

        return request;
    }

    /**
     * Holds one CRS handler per instance, taken at construction, and reuses two scratch arrays for
     * every point it converts, so one instance must not convert points from two threads at once.
     * newInstance builds a fresh visitor with its own handler and arrays.
     */
    protected class ReprojectionQueryVisitor extends CheckedQueryShapeVisitor<ReprojectionQueryVisitor, QueryBuilder, Exception> {

        private final CRSProviderInterface.CRSHandler<?> crsHandler;
        /**
         * Both arrays are ordered x then y, that is longitude at index 0 and latitude at index 1.
         */
        private double[] from = new double[2];
        private double[] to = new double[2];

        protected ReprojectionQueryVisitor() {
            this.crsHandler = getCrsHandler();
        }

        @Override
        public QueryBuilder visit(QueryBuilder qb) throws Exception {
            // Both query types share AbstractGeometryQueryBuilder, so a single handler covers
            // them.
            if (qb instanceof GeoShapeQueryBuilder || qb instanceof ShapeQueryBuilder) {
                return handleShapeQuery((AbstractGeometryQueryBuilder<?>) qb);
            } else if (qb instanceof GeoBoundingBoxQueryBuilder) {
                return handleGeoBoundingBoxQuery((GeoBoundingBoxQueryBuilder) qb);
            }

            return qb;
        }

        @Override
        protected ReprojectionQueryVisitor newInstance() {
            return new ReprojectionQueryVisitor();
        }

        private QueryBuilder handleGeoBoundingBoxQuery(GeoBoundingBoxQueryBuilder bboxQuery) throws Exception {
            GeoPoint tl = bboxQuery.topLeft();

            // Each corner is converted on its own using the same tolerance as shape reprojection.
            from[0] = tl.getLon();
            from[1] = tl.getLat();
            crsHandler.reproject(from, to, getTolerance());
            // GeoPoint.reset takes latitude first, so to[1] comes before to[0]; this overwrites
            // the point object returned by topLeft().
            tl.reset(to[1], to[0]);

            GeoPoint br = bboxQuery.bottomRight();
            from[0] = br.getLon();
            from[1] = br.getLat();
            crsHandler.reproject(from, to, getTolerance());
            // Same swap as for the top-left corner; the scratch arrays are simply overwritten.
            br.reset(to[1], to[0]);

            return bboxQuery;
        }

        private QueryBuilder handleShapeQuery(AbstractGeometryQueryBuilder<?> shapeQuery) throws Exception {
            Geometry shape = shapeQuery.shape();
            // Passes a null format because a query shape carries no source text format.
            Geometry reprojectedShape = processGeometry(shape, null);
            // Replaces the query's shape with the reprojected geometry; the builder itself is
            // returned, not a copy.
            shapeQuery.shape(reprojectedShape);

            return shapeQuery;
        }
    }

    public static final class Factory extends BaseReprojectionProcessor.Factory<ReprojectionSearchRequestProcessor> implements SearchProcessor.Factory<ReprojectionSearchRequestProcessor> {

        @Override
        public ReprojectionSearchRequestProcessor create(Map<String, AbstractProcessor.Factory<?>> registry, String processorTag, String description, boolean ignoreMissing, Map<String, Object> config, String field, String targetField, String srcCRS, String trgtCRS, double tolerance, GeometryProcessorFieldType shapeFieldType, Optional<String> crsProvider) {
            return new ReprojectionSearchRequestProcessor(processorTag, description, field, targetField, ignoreMissing, srcCRS, trgtCRS, tolerance, shapeFieldType, crsProvider);
        }

        @Override
        public ReprojectionSearchRequestProcessor create(Map<String, SearchProcessor.Factory<ReprojectionSearchRequestProcessor>> processorFactories, String tag, String description, boolean ignoreFailure, Map<String, Object> config, SearchProcessor.PipelineContext pipelineContext) throws Exception {
            // ignoreFailure and pipelineContext are not passed on; only the tag, description and
            // config reach the inherited create.
            return create(null, tag, description, config);
        }
    }
}
