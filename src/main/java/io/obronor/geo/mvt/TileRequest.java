/*
 * Holds the settings of a vector tile query body, filled either by the static ObjectParser from
 * JSON or by chained setters that each return this. Keys map one to one onto setters, so the range
 * checks in size, grid_precision, extent and buffer also run while a body is parsed and reject it
 * with IllegalArgumentException. Keys the body omits keep the field defaults, and query,
 * aggregations, grid metrics and graph stay null unless given.
 */
package io.obronor.geo.mvt;

import io.skylite.core.ParseField;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.xcontent.ContextParser;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed vector tile query body.
 *
 * <pre>{@code
 * {
 *   "query": { "match_all": {} },
 *   "size": 10000,
 *   "fields": ["callsign", "altitude"],
 *   "grid_precision": 8,
 *   "extent": 4096,
 *   "buffer": 5,
 *   "exact_bounds": false,
 *   "track_total_hits": true,
 *   "aggs": { "grid": { "geotile_grid": { "field": "position", "precision": 8 } } },
 *   "grid_metrics": { "avg_altitude": { "avg": { "field": "altitude" } } }
 * }
 * }</pre>
 */
public class TileRequest {

    /**
     * JSON keys of the request body; each is bound to a setter in the static block below.
     */
    static final ParseField QUERY_FIELD = new ParseField("query");
    static final ParseField SIZE_FIELD = new ParseField("size");
    static final ParseField FIELDS_FIELD = new ParseField("fields");
    static final ParseField GRID_PRECISION_FIELD = new ParseField("grid_precision");
    static final ParseField EXTENT_FIELD = new ParseField("extent");
    static final ParseField BUFFER_FIELD = new ParseField("buffer");
    static final ParseField EXACT_BOUNDS_FIELD = new ParseField("exact_bounds");
    static final ParseField TRACK_TOTAL_HITS_FIELD = new ParseField("track_total_hits");
    static final ParseField AGGS_FIELD = new ParseField("aggs");
    static final ParseField AGGREGATIONS_FIELD = new ParseField("aggregations");
    static final ParseField GRAPH_FIELD = new ParseField("graph");
    static final ParseField GRID_METRICS_FIELD = new ParseField("grid_metrics");
    static final ParseField SIMPLIFY_FIELD = new ParseField("simplify");

    /**
     * Defaults for omitted keys. MAX_GRID_PRECISION equals the default, so grid_precision can only
     * be kept at 8 or lowered.
     */
    public static final int DEFAULT_SIZE = 10000;
    public static final int MAX_SIZE = 100_000;
    public static final int DEFAULT_GRID_PRECISION = 8;
    public static final int MAX_GRID_PRECISION = 8;
    public static final int DEFAULT_EXTENT = 4096;
    public static final int DEFAULT_BUFFER = 5;

    /**
     * Each parse builds a fresh TileRequest through the no-argument constructor and then applies
     * the setter declared for every key it reads.
     */
    private static final ObjectParser<TileRequest, Void> PARSER = new ObjectParser<>(
        "mvt_request",
        TileRequest::new
    );

    static {
        // The query object is parsed as an inner query builder; without this key query() returns
        // null.
        PARSER.declareField(
            TileRequest::query,
            (ContextParser<Void, QueryBuilder>) (p, c) -> QueryBuilder.parseInnerQueryBuilder(p),
            QUERY_FIELD,
            ObjectParser.ValueType.OBJECT
        );
        // Numeric keys go through the validating setters, so for example "size": 200000 makes
        // parsing throw rather than store the value.
        PARSER.declareInt(TileRequest::size, SIZE_FIELD);
        PARSER.declareStringArray(TileRequest::fields, FIELDS_FIELD);
        PARSER.declareInt(TileRequest::gridPrecision, GRID_PRECISION_FIELD);
        PARSER.declareInt(TileRequest::extent, EXTENT_FIELD);
        PARSER.declareInt(TileRequest::buffer, BUFFER_FIELD);
        PARSER.declareBoolean(TileRequest::exactBounds, EXACT_BOUNDS_FIELD);
        PARSER.declareBoolean(TileRequest::trackTotalHits, TRACK_TOTAL_HITS_FIELD);
        PARSER.declareDouble(TileRequest::simplify, SIMPLIFY_FIELD);
        // Both "aggs" and "aggregations" feed the same setter, which overwrites, so a body
        // carrying both keeps whichever was applied last.
        PARSER.declareField(
            TileRequest::aggregations,
            (ContextParser<Void, AggregatorFactories.Builder>) (p, c) -> AggregatorFactories.parseAggregators(p),
            AGGS_FIELD,
            ObjectParser.ValueType.OBJECT
        );
        // "aggregations" is accepted alongside "aggs".
        PARSER.declareField(
            TileRequest::aggregations,
            (ContextParser<Void, AggregatorFactories.Builder>) (p, c) -> AggregatorFactories.parseAggregators(p),
            AGGREGATIONS_FIELD,
            ObjectParser.ValueType.OBJECT
        );
        // The graph object is handed to GraphLayerRequest.parse and stored as is.
        PARSER.declareField(
            TileRequest::graph,
            (ContextParser<Void, GraphLayerRequest>) (p, c) -> GraphLayerRequest.parse(p),
            GRAPH_FIELD,
            ObjectParser.ValueType.OBJECT
        );
        // grid_metrics uses the same aggregator parser but is stored apart from aggregations.
        PARSER.declareField(
            TileRequest::gridMetrics,
            (ContextParser<Void, AggregatorFactories.Builder>) (p, c) -> AggregatorFactories.parseAggregators(p),
            GRID_METRICS_FIELD,
            ObjectParser.ValueType.OBJECT
        );
    }

    public static TileRequest parse(XContentParser parser) throws IOException {
        // A null parser stands for an absent body and yields a request holding only the defaults.
        return parser == null ? new TileRequest() : PARSER.parse(parser, null);
    }

    private QueryBuilder query;
    private int size = DEFAULT_SIZE;
    /**
     * Starts as an empty mutable list; the setter keeps it non-null.
     */
    private List<String> fields = new ArrayList<>();
    private int gridPrecision = DEFAULT_GRID_PRECISION;
    private int extent = DEFAULT_EXTENT;
    private int buffer = DEFAULT_BUFFER;
    private boolean exactBounds = false;
    /**
     * Total hits are tracked by default, while exact bounds are off.
     */
    private boolean trackTotalHits = true;
    /**
     * Zero means polygons are left as clipped; the setter applies no range check, so any double is
     * stored.
     */
    private double simplify = 0;
    private AggregatorFactories.Builder aggregations;
    private AggregatorFactories.Builder gridMetrics;
    private GraphLayerRequest graph;

    public QueryBuilder query() {
        return query;
    }

    public TileRequest query(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public int size() {
        return size;
    }

    public TileRequest size(int size) {
        // Inclusive range 0 to MAX_SIZE: 0 and 100000 pass, -1 and 100001 throw.
        if (size < 0 || size > MAX_SIZE) {
            throw new IllegalArgumentException("[size] must be between 0 and " + MAX_SIZE + ", but was [" + size + "]");
        }
        this.size = size;
        return this;
    }

    public List<String> fields() {
        return fields;
    }

    public TileRequest fields(List<String> fields) {
        // A null list becomes an empty one, and any other list is copied, so later changes to the
        // caller's list do not reach this request.
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>(fields);
        return this;
    }

    public int gridPrecision() {
        return gridPrecision;
    }

    public TileRequest gridPrecision(int gridPrecision) {
        // Inclusive range 0 to MAX_GRID_PRECISION, so 9 throws.
        if (gridPrecision < 0 || gridPrecision > MAX_GRID_PRECISION) {
            throw new IllegalArgumentException(
                "[grid_precision] must be between 0 and " + MAX_GRID_PRECISION + ", but was [" + gridPrecision + "]"
            );
        }
        this.gridPrecision = gridPrecision;
        return this;
    }

    public int extent() {
        return extent;
    }

    public TileRequest extent(int extent) {
        // Inclusive range 1 to 65536; 0 throws because a tile needs at least one unit.
        if (extent < 1 || extent > 65536) {
            throw new IllegalArgumentException("[extent] must be between 1 and 65536, but was [" + extent + "]");
        }
        this.extent = extent;
        return this;
    }

    public int buffer() {
        return buffer;
    }

    public TileRequest buffer(int buffer) {
        // Buffer is checked against the extent held at the moment of the call, so when both
        // change, extent must be set first: with extent 4096, buffer(300) passes, and a later
        // extent(256) does not recheck it.
        if (buffer < 0 || buffer > extent) {
            throw new IllegalArgumentException("[buffer] must be between 0 and [extent], but was [" + buffer + "]");
        }
        this.buffer = buffer;
        return this;
    }

    /** Polygon simplification tolerance in tile units; 0 leaves polygons as clipped. */
    public double simplify() {
        return simplify;
    }

    public TileRequest simplify(double simplify) {
        // Stored without validation, unlike the other numeric settings.
        this.simplify = simplify;
        return this;
    }

    public boolean exactBounds() {
        return exactBounds;
    }

    public TileRequest exactBounds(boolean exactBounds) {
        this.exactBounds = exactBounds;
        return this;
    }

    public AggregatorFactories.Builder aggregations() {
        return aggregations;
    }

    public AggregatorFactories.Builder gridMetrics() {
        return gridMetrics;
    }

    public TileRequest gridMetrics(AggregatorFactories.Builder gridMetrics) {
        this.gridMetrics = gridMetrics;
        return this;
    }

    public TileRequest aggregations(AggregatorFactories.Builder aggregations) {
        this.aggregations = aggregations;
        return this;
    }

    public GraphLayerRequest graph() {
        return graph;
    }

    public TileRequest graph(GraphLayerRequest graph) {
        // Replaces any graph set earlier; null clears it.
        this.graph = graph;
        return this;
    }

    public boolean trackTotalHits() {
        return trackTotalHits;
    }

    public TileRequest trackTotalHits(boolean trackTotalHits) {
        this.trackTotalHits = trackTotalHits;
        return this;
    }
}
