/*
 * Builds and runs a query that keeps documents whose road-network node can be reached from a given
 * source node within a cost budget. Builders come from JSON through PARSER and fromXContent, or
 * from the stream constructor, and are written back by doXContent and doWriteTo. With graph_index
 * set, doRewrite starts an asynchronous fetch and returns a waiting copy. A later rewrite turns
 * that copy into one holding resolvedNodes and resolvedCosts, or into a match-none query.
 * doToQuery then matches those arrays against node_field; without graph_index it checks the
 * mappings, runs the router from the source, and filters the costs through isWithin.
 */
package io.obronor.geo.search.query;

import io.obronor.geo.routing.GraphReachableAction;
import io.obronor.geo.routing.GraphReachableRequest;
import io.obronor.geo.routing.GraphReachableResponse;
import io.skylite.common.SetOnce;
import io.skylite.core.ParseField;
import io.skylite.core.action.ActionListenerHelper;
import io.skylite.core.client.Client;
import io.skylite.core.common.ParsingException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.index.query.MatchNoneQueryBuilder;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.index.query.QueryRewriteContext;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.index.query.QueryShardException;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.graph.GraphEdgeField;
import io.skylite.graph.cch.CchRouter;
import io.skylite.graph.cch.NetworkDistanceQuery;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

/**
 * The query form of the road-network distance search.
 *
 * <code>
 * { "road_distance": {
 *     "field": "road.network", "weight_field": "cost",
 *     "source": 90, "max": 14400
 * } }
 * </code>
 *
 * <p>This matches every document whose node can be reached from the source at a cost no greater than [max].
 *
 * <p>With {@code graph_index} the reachable nodes are fetched at rewrite from that index and matched against
 * {@code node_field}; otherwise the network is read from the searched index itself.
 */
public class RoadDistanceQueryBuilder extends AbstractQueryBuilder<RoadDistanceQueryBuilder> {

    /**
     * Used as the JSON key in doXContent, as the parser and writeable name, and as the prefix of
     * every error message.
     */
    public static final String NAME = "road_distance";

    /**
     * Each key name serves both parsing and doXContent output, so a printed query parses back with
     * the same keys.
     */
    private static final ParseField FIELD_FIELD = new ParseField("field");
    private static final ParseField WEIGHT_FIELD_FIELD = new ParseField("weight_field");
    private static final ParseField SOURCE_FIELD = new ParseField("source");
    private static final ParseField MAX_FIELD = new ParseField("max");
    private static final ParseField NODE_FIELD_FIELD = new ParseField("node_field");
    private static final ParseField GRAPH_INDEX_FIELD = new ParseField("graph_index");

    private String field;
    private String weightField;
    private String nodeField;
    private String graphIndex;
    private long source;
    /**
     * source is a primitive, so 0 cannot mean "absent"; this flag lets fromXContent reject a query
     * that never gave a source while still accepting an explicit 0.
     */
    private boolean sourceSet;
    /**
     * Defaults to the same constant that isWithin uses as its strict upper bound, so omitting max
     * keeps every node with a real cost.
     */
    private long max = 2305843009213693951L;

    /** the in-range nodes and costs, present only once rewritten against another index */
    private long[] resolvedNodes;
    /**
     * Parallel to resolvedNodes: entry i is the cost of node i. The two arrays are written and
     * read together, guarded by one boolean in the stream.
     */
    private long[] resolvedCosts;

    /**
     * Set only on the waiting copy made in doRewrite. It reads the SetOnce and yields null until
     * the fetch listener stores a response. It is not streamed, printed or compared.
     */
    private transient Supplier<GraphReachableResponse> supplier;

    /**
     * The parser creates the builder with the no-arg constructor and calls a setter for each key
     * present, so name and max checks run per key. Keys that never appear are caught afterwards in
     * fromXContent.
     */
    private static final ObjectParser<RoadDistanceQueryBuilder, Void> PARSER =
        new ObjectParser<>(NAME, RoadDistanceQueryBuilder::new);

    static {
        PARSER.declareString(RoadDistanceQueryBuilder::field, FIELD_FIELD);
        PARSER.declareString(RoadDistanceQueryBuilder::weightField, WEIGHT_FIELD_FIELD);
        PARSER.declareString(RoadDistanceQueryBuilder::nodeField, NODE_FIELD_FIELD);
        PARSER.declareString(RoadDistanceQueryBuilder::graphIndex, GRAPH_INDEX_FIELD);
        PARSER.declareLong(RoadDistanceQueryBuilder::source, SOURCE_FIELD);
        PARSER.declareLong(RoadDistanceQueryBuilder::max, MAX_FIELD);
        declareStandardFields(PARSER);
    }

    public RoadDistanceQueryBuilder() {
        // required; fields are set by the parser
    }

    /**
     * Goes through the setters, so empty names or a negative max throw here. nodeField and
     * graphIndex stay null, which selects the same-index path in doToQuery.
     */
    public RoadDistanceQueryBuilder(String field, String weightField, long source, long max) {
        field(field);
        weightField(weightField);
        source(source);
        max(max);
    }

    /**
     * Reads in exactly the order doWriteTo writes. sourceSet is forced true because a streamed
     * builder always carries a source, and max passes through its setter so the non-negative check
     * runs again.
     */
    public RoadDistanceQueryBuilder(StreamInput in) throws IOException {
        super(in);
        this.field = in.readString();
        this.weightField = in.readString();
        this.nodeField = in.readOptionalString();
        this.graphIndex = in.readOptionalString();
        this.source = in.readLong();
        this.sourceSet = true;
        max(in.readLong());
        if (in.readBoolean()) {
            this.resolvedNodes = in.readLongArray();
            this.resolvedCosts = in.readLongArray();
        }
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(field);
        out.writeString(weightField);
        out.writeOptionalString(nodeField);
        out.writeOptionalString(graphIndex);
        out.writeLong(source);
        out.writeLong(max);
        out.writeBoolean(resolvedNodes != null);
        if (resolvedNodes != null) {
            out.writeLongArray(resolvedNodes);
            out.writeLongArray(resolvedCosts);
        }
    }

    /**
     * Null or empty throws IllegalArgumentException; during parsing, fromXContent turns that into
     * a ParsingException carrying the token location.
     */
    public RoadDistanceQueryBuilder field(String field) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("[" + NAME + "] requires a [" + FIELD_FIELD.getPreferredName() + "]");
        }
        this.field = field;
        return this;
    }

    public String field() {
        return field;
    }

    public RoadDistanceQueryBuilder weightField(String weightField) {
        if (weightField == null || weightField.isEmpty()) {
            throw new IllegalArgumentException(
                "[" + NAME + "] requires a [" + WEIGHT_FIELD_FIELD.getPreferredName() + "]");
        }
        this.weightField = weightField;
        return this;
    }

    public String weightField() {
        return weightField;
    }

    /**
     * No check here: null clears the field. The rule that graph_index needs node_field is enforced
     * only in fromXContent.
     */
    public RoadDistanceQueryBuilder nodeField(String nodeField) {
        this.nodeField = nodeField;
        return this;
    }

    public String nodeField() {
        return nodeField;
    }

    public RoadDistanceQueryBuilder graphIndex(String graphIndex) {
        this.graphIndex = graphIndex;
        return this;
    }

    public String graphIndex() {
        return graphIndex;
    }

    /**
     * Marking sourceSet here is what makes an explicit 0 count as given.
     */
    public RoadDistanceQueryBuilder source(long source) {
        this.source = source;
        this.sourceSet = true;
        return this;
    }

    public long source() {
        return source;
    }

    /**
     * Zero is allowed. With max 0, isWithin keeps only nodes whose cost is exactly 0.
     */
    public RoadDistanceQueryBuilder max(long max) {
        if (max < 0L) {
            throw new IllegalArgumentException(
                "[" + NAME + "] [" + MAX_FIELD.getPreferredName() + "] cannot be negative: " + max);
        }
        this.max = max;
        return this;
    }

    public long max() {
        return max;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME);
        builder.field(FIELD_FIELD.getPreferredName(), field);
        builder.field(WEIGHT_FIELD_FIELD.getPreferredName(), weightField);
        builder.field(SOURCE_FIELD.getPreferredName(), source);
        builder.field(MAX_FIELD.getPreferredName(), max);
        if (nodeField != null) {
            builder.field(NODE_FIELD_FIELD.getPreferredName(), nodeField);
        }
        if (graphIndex != null) {
            builder.field(GRAPH_INDEX_FIELD.getPreferredName(), graphIndex);
        }
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    /**
     * The required-key checks follow parsing because the parser only calls setters for keys that
     * appear. Every IllegalArgumentException, whether from a setter or from these checks, is
     * rethrown as ParsingException at the current token.
     */
    public static RoadDistanceQueryBuilder fromXContent(XContentParser parser) {
        try {
            RoadDistanceQueryBuilder builder = PARSER.apply(parser, null);
            if (builder.field == null) {
                throw new IllegalArgumentException("[" + NAME + "] requires a [" + FIELD_FIELD.getPreferredName() + "]");
            }
            if (builder.weightField == null) {
                throw new IllegalArgumentException(
                    "[" + NAME + "] requires a [" + WEIGHT_FIELD_FIELD.getPreferredName() + "]");
            }
            if (builder.sourceSet == false) {
                throw new IllegalArgumentException("[" + NAME + "] requires a [" + SOURCE_FIELD.getPreferredName() + "]");
            }
            // the target index has no network of its own to match against, so it needs somewhere to match
            if (builder.graphIndex != null && builder.nodeField == null) {
                throw new IllegalArgumentException(
                    "[" + NAME + "] with a [" + GRAPH_INDEX_FIELD.getPreferredName() + "] also requires a ["
                        + NODE_FIELD_FIELD.getPreferredName()
                        + "], since the searched index has no network of its own to match against");
            }
            return builder;
        } catch (IllegalArgumentException e) {
            throw new ParsingException(parser.getTokenLocation(), e.getMessage(), e);
        }
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    /** a node is in range only when a real cost was produced, not the sentinel the router writes for unreached nodes */
    private boolean isWithin(long cost) {
        // Example with max 14400: a cost of 9000 is kept, 14400 is kept because the test is <=,
        // and 14401 is dropped. The sentinel is dropped even at the default max because the first
        // test is strict.
        return cost < 2305843009213693951L && cost <= max;
    }

    @Override
    protected QueryBuilder doRewrite(QueryRewriteContext context) throws IOException {
        // The same-index case reads its network later, in doToQuery, and an already-resolved
        // builder has nothing left to fetch; both take the default rewrite.
        if (graphIndex == null || resolvedNodes != null) {
            return super.doRewrite(context);
        }

        if (supplier != null) {
            GraphReachableResponse resolved = supplier.get();
            // A null result means the fetch has not finished, so this waiting copy is returned
            // unchanged and checked again on a later rewrite.
            if (resolved == null) {
                return this;
            }
            // matching toward an empty node set matches nothing, not everything
            if (resolved.size() == 0) {
                return new MatchNoneQueryBuilder();
            }
            // shallowCopy does not carry the supplier, so the resolved copy takes the early return
            // on its next rewrite and the resolved path in doToQuery.
            return copyWith(resolved.nodes(), resolved.costs());
        }

        // Holds the fetched response; it is filled from the listener and read through the waiting
        // copy's supplier.
        SetOnce<GraphReachableResponse> pending = new SetOnce<>();
        context.registerAsyncAction((client, listener) -> {
            // The request carries the same field, weightField, source and max, so the graph index
            // computes costs against the same budget.
            GraphReachableRequest request =
                new GraphReachableRequest(graphIndex, field, weightField, source, max);
            ((Client) client).execute(GraphReachableAction.INSTANCE, request, ActionListenerHelper.map(listener, response -> {
                pending.set(response);
                return null;
            }));
        });
        // the copy waits on the fetch and is resolved from its result on a later rewrite
        RoadDistanceQueryBuilder waiting = shallowCopy();
        waiting.supplier = pending::get;
        return waiting;
    }

    /**
     * Goes through the four-argument constructor, so the names and max are validated again. It
     * copies nodeField, graphIndex, boost and query name, but not the resolved arrays or the
     * supplier.
     */
    private RoadDistanceQueryBuilder shallowCopy() {
        RoadDistanceQueryBuilder copy = new RoadDistanceQueryBuilder(field, weightField, source, max);
        copy.nodeField = nodeField;
        copy.graphIndex = graphIndex;
        copy.boost(boost());
        copy.queryName(queryName());
        return copy;
    }

    /**
     * The response arrays are assigned by reference, not copied.
     */
    private RoadDistanceQueryBuilder copyWith(long[] nodes, long[] costs) {
        RoadDistanceQueryBuilder resolved = shallowCopy();
        resolved.resolvedNodes = nodes;
        resolved.resolvedCosts = costs;
        return resolved;
    }

    @Override
    protected Query doToQuery(QueryShardContext context) throws IOException {
        // On the resolved path the network came from graphIndex, so field and weightField are not
        // looked up in this index; only nodeField must be an integral type with doc values.
        if (resolvedNodes != null) {
            MappedFieldType nodeType = context.getFieldType(nodeField);
            if (nodeType == null) {
                throw new QueryShardException(
                    context.getFullyQualifiedIndex(), "[" + NAME + "] no field [" + nodeField + "] to read document nodes from");
            }
            if (nodeType.hasDocValues() == false || GraphEdgeField.isIntegral(nodeType.typeName()) == false) {
                throw new QueryShardException(context.getFullyQualifiedIndex(),
                    "[" + NAME + "] [" + nodeField + "] must be an integral type with doc values, but is ["
                        + nodeType.typeName() + "]");
            }
            // max is passed along with the resolved nodes and costs.
            return new NetworkDistanceQuery(nodeField, resolvedNodes, resolvedCosts, max);
        }

        if (graphIndex != null) {
            // reaching here unrewritten means the rewrite was bypassed, not that the index has no network
            throw new IllegalStateException("[" + NAME + "] against [" + graphIndex + "] must be rewritten before it can run");
        }

        return sameIndexQuery(context);
    }

    private Query sameIndexQuery(QueryShardContext context) throws IOException {
        MappedFieldType fieldType = context.getFieldType(field);
        if (fieldType == null) {
            throw new QueryShardException(context.getFullyQualifiedIndex(), "[" + NAME + "] no field [" + field + "]");
        }
        // The network field is recognised by its mapped type name alone.
        if ("graph_edge".equals(fieldType.typeName()) == false) {
            throw new QueryShardException(context.getFullyQualifiedIndex(),
                "[" + NAME + "] needs a [graph_edge] field to describe the network, but ["
                    + field + "] is [" + fieldType.typeName() + "]");
        }

        MappedFieldType weightType = context.getFieldType(weightField);
        if (weightType == null) {
            throw new QueryShardException(context.getFullyQualifiedIndex(), "[" + NAME + "] no field [" + weightField + "] to take edge costs from");
        }
        if (weightType.hasDocValues() == false) {
            throw new QueryShardException(context.getFullyQualifiedIndex(),
                "[" + NAME + "] [" + weightField + "] has no doc values, so edge costs cannot be read from it");
        }
        // a fractional type stores the encoded bit pattern rather than the number
        if (GraphEdgeField.isIntegral(weightType.typeName()) == false) {
            throw new QueryShardException(context.getFullyQualifiedIndex(),
                "[" + NAME + "] [" + weightField + "] is [" + weightType.typeName() + "]; edge costs must be an integral type "
                    + GraphEdgeField.INTEGRAL_TYPES
                    + " because a fractional type stores an encoded bit pattern rather than a number");
        }

        // node_field is optional here. When it is absent, documents are matched on the source-side
        // field of the edge mapping, chosen at the end of this method.
        if (nodeField != null) {
            MappedFieldType nodeType = context.getFieldType(nodeField);
            if (nodeType == null) {
                throw new QueryShardException(
                    context.getFullyQualifiedIndex(), "[" + NAME + "] no field [" + nodeField + "] to read document nodes from");
            }
            if (nodeType.hasDocValues() == false) {
                throw new QueryShardException(context.getFullyQualifiedIndex(),
                    "[" + NAME + "] [" + nodeField + "] has no doc values, so document nodes cannot be read from it");
            }
            if (GraphEdgeField.isIntegral(nodeType.typeName()) == false) {
                throw new QueryShardException(context.getFullyQualifiedIndex(),
                    "[" + NAME + "] [" + nodeField + "] is [" + nodeType.typeName()
                        + "]; a document's node must be an integral type " + GraphEdgeField.INTEGRAL_TYPES);
            }
        }

        // This check comes after the mapping checks, so a bad mapping is reported first even when
        // expensive queries are disabled.
        if (context.allowExpensiveQueries() == false) {
            throw new QueryShardException(context.getFullyQualifiedIndex(),
                "[" + NAME + "] queries cannot be executed when 'search.allow_expensive_queries' is set to false");
        }

        // Without a reader there is no network to route over, so nothing matches.
        if (context.getIndexReader() == null) {
            return new MatchNoDocsQuery("no network to measure over");
        }

        // The router is obtained per reader, network field and weight field, and one search from
        // the source returns a cost for every node ordinal.
        CchRouter router = context.getGraphCache().routerForRequest(context.getIndexReader(), field, weightField);
        long[] costs = router.newSearcher().distancesFrom(source);

        // no costs at all means the source node is not in the network
        if (costs.length == 0) {
            return new MatchNoDocsQuery("node [" + source + "] is not in [" + field + "]");
        }

        // Two passes size the arrays exactly. Example: costs [0, 5, sentinel, 20] with max 10 give
        // within = 2, nodes [nodeId(0), nodeId(1)] and costs [0, 5].
        int within = 0;
        for (long cost : costs) {
            if (isWithin(cost)) {
                within++;
            }
        }
        long[] nodes = new long[within];
        long[] nodeCosts = new long[within];
        int at = 0;
        for (int ordinal = 0; ordinal < costs.length; ordinal++) {
            if (isWithin(costs[ordinal])) {
                // Costs are indexed by the router's internal ordinal; nodeId maps each ordinal
                // back to the node id that documents store.
                nodes[at] = router.hierarchy().graph().nodeId(ordinal);
                nodeCosts[at] = costs[ordinal];
                at++;
            }
        }

        // An explicit node_field wins; otherwise documents are matched on the edge field's source
        // side.
        String matchOn = nodeField != null ? nodeField : GraphEdgeField.sourceField(field);
        return new NetworkDistanceQuery(matchOn, nodes, nodeCosts, max);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(field, weightField, nodeField, graphIndex, source, max,
            Arrays.hashCode(resolvedNodes));
    }

    @Override
    protected boolean doEquals(RoadDistanceQueryBuilder other) {
        // Uses the same members as doHashCode, so a builder only equals another that agrees on
        // resolvedNodes as well as on the query fields.
        return Objects.equals(field, other.field)
            && Objects.equals(weightField, other.weightField)
            && Objects.equals(nodeField, other.nodeField)
            && Objects.equals(graphIndex, other.graphIndex)
            && source == other.source
            && max == other.max
            && Arrays.equals(resolvedNodes, other.resolvedNodes);
    }
}
