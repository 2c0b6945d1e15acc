/*
 * Holds one graph layer spec. An ObjectParser fills it key by key through the fluent setters, and
 * validate checks it before parse returns it. Each setter returns this, so a spec can also be
 * built in code, but validate then runs only if the caller calls it. The loader reads the result
 * only through the getters. hops, size and max_nodes keep their defaults when the key is absent.
 */
package io.obronor.geo.mvt;

import io.skylite.common.CheckedFunction;
import io.skylite.core.ParseField;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;

/**
 * A {@code graph} layer spec as it comes off the wire.
 *
 * <p>The source query selects the edges to draw, and either a geometry field on
 * the edges or the node documents supply their lines. Naming a {@code source}
 * identifier adds a traversal from that node, bounded by {@code hops} and
 * {@code max_nodes}, whose result tags each edge as reachable or not.
 */
public class GraphLayerRequest {
    static final ParseField FIELD_FIELD = new ParseField("field");
    static final ParseField INDEX_FIELD = new ParseField("index");
    static final ParseField GEOMETRY_FIELD = new ParseField("geometry_field");
    static final ParseField NODE_INDEX_FIELD = new ParseField("node_index");
    static final ParseField NODE_FIELD_FIELD = new ParseField("node_field");
    static final ParseField NODE_LOCATION_FIELD = new ParseField("node_location");
    static final ParseField SOURCE_FIELD = new ParseField("source");
    static final ParseField HOPS_FIELD = new ParseField("hops");
    static final ParseField MAX_NODES_FIELD = new ParseField("max_nodes");
    static final ParseField SIZE_FIELD = new ParseField("size");
    static final ParseField WEIGHT_FIELD_FIELD = new ParseField("weight_field");
    static final ParseField MIN_WEIGHT_FIELD = new ParseField("min_weight");

    /** Default traversal depth: wide enough to read past the first ring of hops. */
    public static final int DEFAULT_HOPS = 2;

    /** Default edge budget. High enough for a dense rendering, low enough to bound the fetch. */
    public static final int DEFAULT_SIZE = 5000;

    /** The most edges a single graph layer may draw. */
    public static final int MAX_SIZE = 50000;

    /**
     * The parser builds a fresh request through the no-argument constructor, so every field
     * missing from the input keeps its initializer.
     */
    private static final ObjectParser<GraphLayerRequest, Void> PARSER = new ObjectParser<>("mvt_graph", GraphLayerRequest::new);

    static {
        PARSER.declareString(GraphLayerRequest::field, FIELD_FIELD);
        PARSER.declareString(GraphLayerRequest::index, INDEX_FIELD);
        PARSER.declareString(GraphLayerRequest::geometryField, GEOMETRY_FIELD);
        PARSER.declareString(GraphLayerRequest::nodeIndex, NODE_INDEX_FIELD);
        PARSER.declareString(GraphLayerRequest::nodeField, NODE_FIELD_FIELD);
        PARSER.declareString(GraphLayerRequest::nodeLocation, NODE_LOCATION_FIELD);
        PARSER.declareLong(GraphLayerRequest::source, SOURCE_FIELD);
        // A string token is read as a hops word or numeral, so "unbounded" becomes
        // Integer.MAX_VALUE and "3" becomes 3; any other token is read as an int.
        PARSER.declareField(GraphLayerRequest::hops, (CheckedFunction<XContentParser, Integer, IOException>) p -> p.currentToken() == XContentParser.Token.VALUE_STRING
            // "unbounded" walks without a depth limit.
            ? parseHops(p.text())
            : p.intValue(), HOPS_FIELD, ObjectParser.ValueType.INT_OR_NULL);
        PARSER.declareInt(GraphLayerRequest::maxNodes, MAX_NODES_FIELD);
        PARSER.declareInt(GraphLayerRequest::size, SIZE_FIELD);
        PARSER.declareString(GraphLayerRequest::weightField, WEIGHT_FIELD_FIELD);
        PARSER.declareDouble(GraphLayerRequest::minWeight, MIN_WEIGHT_FIELD);
    }

    public static GraphLayerRequest parse(XContentParser parser) throws IOException {
        GraphLayerRequest spec = PARSER.parse(parser, null);
        // Validation runs only after every key is set, because its rules compare several fields at
        // once.
        spec.validate();
        return spec;
    }

    private static int parseHops(String raw) {
        // The match ignores case, so "Unbounded" is accepted too.
        if ("unbounded".equalsIgnoreCase(raw)) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            // The number format error is replaced with a message naming the key and the raw text.
            throw new IllegalArgumentException("[hops] must be a number or \"unbounded\", but was [" + raw + "]");
        }
    }

    void validate() {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("[graph] requires a [field] naming the graph_edge field to draw");
        }
        // With no geometry field, both node_index and node_location are needed, and the next check
        // then also demands node_field, so the node lookup has all three names.
        if (geometryField == null && (nodeIndex == null || nodeLocation == null)) {
            // Positions have to come from somewhere: each drawn edge is its own
            // line, and an edge without endpoint positions has no line.
            throw new IllegalArgumentException(
                "[graph] needs somewhere to get positions from: either a [geometry_field] on the edge documents, "
                    + "or a [node_index] and [node_location] to resolve the endpoints against"
            );
        }
        if (nodeIndex != null && nodeField == null) {
            throw new IllegalArgumentException("[graph] with a [node_index] also needs a [node_field] holding each node's identifier");
        }
        // An "unbounded" value passes this check, since it has already become Integer.MAX_VALUE.
        if (hops < 1) {
            throw new IllegalArgumentException("[hops] must be at least 1, or \"unbounded\", but was [" + hops + "]");
        }
        // Zero is accepted and asks for no edges, while a value such as 50001 fails.
        if (size < 0 || size > MAX_SIZE) {
            throw new IllegalArgumentException("[graph.size] must be between 0 and " + MAX_SIZE + ", but was [" + size + "]");
        }
    }

    private String field;
    private String index;
    private String geometryField;
    private String nodeIndex;
    private String nodeField;
    private String nodeLocation;
    /**
     * Any long, zero included, can name a node, so sourceSet rather than a sentinel value records
     * whether a source was given.
     */
    private long source;
    private boolean sourceSet;
    private int hops = DEFAULT_HOPS;
    /**
     * The default cap on nodes the traversal may reach; the walk reports truncated when it had
     * more to reach.
     */
    private int maxNodes = 65536;
    private int size = DEFAULT_SIZE;
    private String weightField;
    /**
     * Null means no weight filter; the setter takes a primitive, so once set it stays non-null.
     */
    private Double minWeight;

    public String field() {
        return field;
    }

    public GraphLayerRequest field(String field) {
        this.field = field;
        return this;
    }

    public String index() {
        return index;
    }

    public GraphLayerRequest index(String index) {
        this.index = index;
        return this;
    }

    public String geometryField() {
        return geometryField;
    }

    public GraphLayerRequest geometryField(String geometryField) {
        this.geometryField = geometryField;
        return this;
    }

    public String nodeIndex() {
        return nodeIndex;
    }

    public GraphLayerRequest nodeIndex(String nodeIndex) {
        this.nodeIndex = nodeIndex;
        return this;
    }

    public String nodeField() {
        return nodeField;
    }

    public GraphLayerRequest nodeField(String nodeField) {
        this.nodeField = nodeField;
        return this;
    }

    public String nodeLocation() {
        return nodeLocation;
    }

    public GraphLayerRequest nodeLocation(String nodeLocation) {
        this.nodeLocation = nodeLocation;
        return this;
    }

    public long source() {
        return source;
    }

    public boolean hasSource() {
        return sourceSet;
    }

    /**
     * Setting a source, even zero, turns on the traversal in the loader.
     */
    public GraphLayerRequest source(long source) {
        this.source = source;
        this.sourceSet = true;
        return this;
    }

    public int hops() {
        return hops;
    }

    public GraphLayerRequest hops(int hops) {
        this.hops = hops;
        return this;
    }

    public int maxNodes() {
        return maxNodes;
    }

    public GraphLayerRequest maxNodes(int maxNodes) {
        this.maxNodes = maxNodes;
        return this;
    }

    public int size() {
        return size;
    }

    public GraphLayerRequest size(int size) {
        this.size = size;
        return this;
    }

    public String weightField() {
        return weightField;
    }

    public GraphLayerRequest weightField(String weightField) {
        this.weightField = weightField;
        return this;
    }

    public Double minWeight() {
        return minWeight;
    }

    public GraphLayerRequest minWeight(double minWeight) {
        this.minWeight = minWeight;
        return this;
    }
}
