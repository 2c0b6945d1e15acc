/*
 * Serves vector-tile requests by parsing and validating the z/x/y path and turning the optional
 * body into a TileRequest. It then builds one search whose query is the tile's buffered bounding
 * box, ANDed with the user query when there is one, plus any user aggregations and a geotile grid.
 * When the search returns, render writes the hits, grid, aggregation-geometry, optional graph and
 * meta layers into a single tile. If a graph layer is requested, GraphLayerLoader runs after the
 * search succeeds, and rendering waits for both results. tileBox computes the buffered envelope
 * used both by the search filter and by the graph loader's geo_shape filter.
 */
package io.obronor.geo.mvt;

import io.obronor.geo.search.aggregations.bucket.geogrid.GeoTileGridAggregationBuilder;
import io.skylite.common.action.ActionListener;
import io.skylite.common.geometry.Rectangle;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.aggregations.Aggregation;
import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.bucket.MultiBucketsAggregation;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.geo.ShapeRelation;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opensearch.index.query.QueryBuilders;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.action.RestResponseListener;

/**
 * {@code GET|POST /<index>/_mvt/<field>/<z>/<x>/<y>}.
 *
 * <p>An implicit {@code geo_bounding_box} on {@code field}, expanded by the clip buffer, selects
 * the tile's documents. The optional request body supplies the query, hit fields, aggregations,
 * grid settings and graph layer.
 */
public class RestMvtAction extends BaseRestHandler {

    /**
     * Content type of every successful response; the body is the byte array produced by render.
     */
    static final String MVT_CONTENT_TYPE = "application/vnd.mapbox-vector-tile";

    @Override
    public List<RestHandler.Route> routes() {
        // GET and POST share one path template, and prepareRequest reads a body from either when
        // one is present.
        return List.of(
            new RestHandler.Route(RestRequest.Method.GET, "/{index}/_mvt/{field}/{z}/{x}/{y}"),
            new RestHandler.Route(RestRequest.Method.POST, "/{index}/_mvt/{field}/{z}/{x}/{y}")
        );
    }

    @Override
    public String getName() {
        return "mvt_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // The comma-separated index list becomes one array, which is passed to both the tile
        // search and the graph loader.
        String[] indices = request.param("index").split(",");
        String field = request.param("field");
        // Path values are parsed and checked before the channel consumer is returned, so a
        // non-numeric value or an out-of-range tile fails the request before any search runs.
        int z = Integer.parseInt(request.param("z"));
        long x = Long.parseLong(request.param("x"));
        long y = Long.parseLong(request.param("y"));
        if (TileGeometry.isValid(z, x, y) == false) {
            throw new IllegalArgumentException(
                "[" + z + "/" + x + "/" + y + "] is not a tile: at zoom " + z +
                " the world is " + TileGeometry.tilesAcross(z) + " tiles across"
            );
        }

        TileRequest tileRequest;
        // With no body the parser is null; try-with-resources accepts a null resource and skips
        // closing it, so TileRequest.parse receives null in that case.
        try (XContentParser parser = request.hasContentOrSourceParam() ? request.contentOrSourceParamParser() : null) {
            tileRequest = TileRequest.parse(parser);
        }
        SearchRequest search = buildSearch(indices, field, z, x, y, tileRequest);
        GraphLayerRequest graph = tileRequest.graph();

        // The search request and graph settings are built once per request; the consumer only runs
        // the asynchronous work.
        return channel -> {
            RestResponseListener<byte[]> listener = new RestResponseListener<>(channel) {
                @Override
                public RestResponse buildResponse(byte[] tile) {
                    return new BytesRestResponse(RestStatus.OK, MVT_CONTENT_TYPE, tile);
                }
            };
            // The tile search runs first and the graph is loaded only after it succeeds; failures
            // from either step reach the same listener, so the client gets a single error
            // response.
            client.search(search, ActionListener.wrap(response -> {
                if (graph == null) {
                    listener.onResponse(render(response, field, z, x, y, tileRequest, null));
                    return;
                }
                // The graph gets its own geo_shape envelope only when it names a geometry field;
                // otherwise null is passed to the loader.
                QueryBuilder envelope =
                    graph.geometryField() == null ? null : tileEnvelopeShape(graph.geometryField(), z, x, y, tileRequest);
                // The loader also receives the user query, and its result is rendered together
                // with the search response already held in this closure.
                GraphLayerLoader.load(client, indices, graph, envelope, tileRequest.query(), ActionListener.wrap(loaded -> {
                    listener.onResponse(render(response, field, z, x, y, tileRequest, loaded));
                }, listener::onFailure));
            }, listener::onFailure));
        };
    }

    /** Names of the grid metrics a cell carries. */
    static List<String> gridMetricNames(TileRequest tileRequest) {
        // No grid metrics yields an empty list; otherwise the names follow the order of the
        // factories, which is the order buildSearch attached them to the grid.
        if (tileRequest.gridMetrics() == null) {
            return List.of();
        }
        return tileRequest.gridMetrics().getAggregatorFactories().stream().map(AggregationBuilder::getName).toList();
    }

    /** A geo_shape query intersecting the tile's envelope, expanded by the clip buffer. */
    static QueryBuilder tileEnvelopeShape(String field, int z, long x, long y, TileRequest request)
        throws IOException {
        // box holds top, left, bottom, right, so indices 1, 3, 0, 2 pass left, right, top and
        // bottom, in that order, to the Rectangle.
        double[] box = tileBox(z, x, y, request);
        return QueryBuilders
            .geoShapeQuery(field, new Rectangle(box[1], box[3], box[0], box[2]))
            .relation(ShapeRelation.INTERSECTS);
    }

    /** The implicit tile filter on the rendered field, expanded by the clip buffer. */
    static QueryBuilder tileEnvelope(String field, int z, long x, long y, TileRequest request) {
        double[] box = tileBox(z, x, y, request);
        // setCorners takes top, left, bottom, right, which is exactly tileBox's element order.
        return QueryBuilders.geoBoundingBoxQuery(field).setCorners(box[0], box[1], box[2], box[3]);
    }

    /**
     * Returns {maxLat, minLon, minLat, maxLon} for the tile grown on every side by buffer/extent
     * of a tile; for example, buffer 64 with extent 4096 adds 0.015625, so longitude spans tile x
     * - 0.015625 to x + 1.015625. The y - buffer bound is taken as the maximum latitude. Results
     * are clamped so edge tiles stay within ±180 longitude and ±85.0511287798066 latitude.
     */
    private static double[] tileBox(int z, long x, long y, TileRequest request) {
        // The cast prevents integer division, which would turn any buffer smaller than the extent
        // into zero.
        double buffer = (double) request.buffer() / request.extent();
        double minLon = TileGeometry.longitudeOf(x - buffer, z);
        double maxLon = TileGeometry.longitudeOf(x + 1 + buffer, z);
        double maxLat = TileGeometry.latitudeOf(y - buffer, z);
        double minLat = TileGeometry.latitudeOf(y + 1 + buffer, z);
        return new double[] { Math.min(TileGeometry.MAX_LATITUDE, maxLat), Math.max(-180, minLon),
            Math.max(-TileGeometry.MAX_LATITUDE, minLat), Math.min(180, maxLon) };
    }

    static SearchRequest buildSearch(String[] indices, String field, int z, long x, long y, TileRequest request) {
        SearchSourceBuilder source = new SearchSourceBuilder();
        QueryBuilder envelope = tileEnvelope(field, z, x, y, request);
        // Without a user query the envelope alone is the query; with one, both go into filter
        // clauses, so a hit must match both and neither affects scoring.
        if (request.query() == null) {
            source.query(envelope);
        } else {
            source.query(
                QueryBuilders
                    .boolQuery()
                    .filter(request.query())
                    .filter(envelope)
            );
        }
        // With size 0 no hits come back, and render skips the hits layer.
        source.size(request.size());
        source.trackTotalHits(request.trackTotalHits());

        if (request.size() > 0) {
            // The source is not fetched: render needs only the geometry field plus the requested
            // doc-value fields, which it passes to renderHits.
            source.fetchSource(false);
            source.fetchField(field);
            for (String selected : request.fields()) {
                source.docValueField(selected);
            }
        }

        // User aggregations, pipeline ones included, are added at the top level; render's
        // renderAggregationGeometry later reads from the same set.
        if (request.aggregations() != null) {
            request.aggregations().getAggregatorFactories().forEach(source::aggregation);
            request.aggregations().getPipelineAggregatorFactories().forEach(source::aggregation);
        }
        if (request.gridPrecision() > 0) {
            // The grid zoom is the tile zoom plus grid_precision, capped at 29; for example, z 10
            // with precision 8 gives 18, while z 25 with precision 8 is held to 29.
            int precision = Math.min(
                29,
                z + request.gridPrecision()
            );
            // render looks the grid up by the name aggs, so the two names must stay equal.
            GeoTileGridAggregationBuilder grid = new GeoTileGridAggregationBuilder("aggs");
            grid.field(field);
            // In the size set next, multiplication binds tighter than the shift, so the size is 1
            // << (2 * precision); precision 3 gives 64 buckets.
            grid.precision(precision);
            // The tile covers 4^grid_precision cells at the grid zoom.
            grid.size(1 << 2 * request.gridPrecision());
            // Grid metrics become sub-aggregations computed per cell, not top-level aggregations.
            if (request.gridMetrics() != null) {
                request.gridMetrics().getAggregatorFactories().forEach(grid::subAggregation);
            }
            source.aggregation(grid);
        }
        SearchRequest search = new SearchRequest(indices);
        // Index resolution options are fixed here and are not taken from request parameters.
        search.indicesOptions(IndicesOptions.fromOptions(false, true, true, true));
        search.source(source);
        return search;
    }

    /**
     * Builds the tile: {@code hits} from the search hits, {@code aggs} from its grid aggregation,
     * {@code graph} from the loaded edges, and {@code meta} carrying the response's counters as
     * attributes.
     */
    static byte[] render(SearchResponse response,
                         String field,
                         int z,
                         long x,
                         long y,
                         TileRequest request,
                         GraphLayerLoader.Loaded graph) {
        // One renderer fixed to this tile and extent is shared by every layer, so all layers use
        // the same tile coordinate frame.
        TileRenderer renderer = new TileRenderer(z, x, y, request.extent());
        MvtWriter tile = new MvtWriter();
        int hitFeatures = 0;
        if (request.size() > 0) {
            // Each layer is opened and closed by try-with-resources before the next starts, giving
            // the order hits, aggs, aggregation geometry, graph, meta.
            try (MvtWriter.Layer hits = tile.layer("hits", request.extent())) {
                hitFeatures = renderer.renderHits(hits, response.getHits().getHits(), field,
                    request.fields(), request.buffer(), request.simplify());
            }
        }
        int gridFeatures = 0;
        // With no aggregations in the response, neither the grid nor aggregation geometry is
        // drawn; a grid that is not multi-bucket is skipped while the other aggregations still
        // render.
        if (response.getAggregations() != null) {
            Aggregation grid = response.getAggregations().get("aggs");
            if (grid instanceof MultiBucketsAggregation buckets) {
                try (MvtWriter.Layer aggs = tile.layer("aggs", request.extent())) {
                    gridFeatures = renderer.renderGrid(aggs, buckets, gridMetricNames(request));
                }
            }
            renderer.renderAggregationGeometry(tile, response.getAggregations(), request.buffer());
        }
        int graphFeatures = 0;
        // An empty edge list writes no graph layer, yet the graph counters still go to meta
        // whenever a graph was loaded.
        if (graph != null && graph.edges().isEmpty() == false) {
            try (MvtWriter.Layer edges = tile.layer("graph", request.extent())) {
                graphFeatures = GraphLayer.render(edges, renderer, graph.edges(), graph.reachable(), request.buffer());
            }
        }
        // The meta layer is always written, even when every other layer is empty.
        try (MvtWriter.Layer meta = tile.layer("meta", request.extent())) {
            // LinkedHashMap keeps the counters in insertion order.
            Map<String, Object> counters = new LinkedHashMap<>();
            // A response without a total-hit count reports 0 with relation eq.
            counters.put("hits.total.value",
                response.getHits().getTotalHits() == null ? 0L : response.getHits().getTotalHits().value());
            counters.put("hits.total.relation", response.getHits().getTotalHits() == null
                ? "eq"
                : response.getHits().getTotalHits().relation().name().toLowerCase(Locale.ROOT));
            counters.put("hits.rendered", (long) hitFeatures);
            counters.put("aggs.rendered", (long) gridFeatures);
            if (graph != null) {
                counters.put("graph.rendered", (long) graphFeatures);
                counters.put("graph.truncated", graph.truncated());
            }
            counters.put("timed_out", response.isTimedOut());
            counters.put("took", response.getTook().millis());
            renderer.renderMeta(meta, counters);
        }
        return tile.toByteArray();
    }
}
