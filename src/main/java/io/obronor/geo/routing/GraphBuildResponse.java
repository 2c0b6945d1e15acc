/*
 * Aggregates per-shard graph build results into one broadcast response: shard counts and failures
 * come from the superclass, while the build totals and the elapsed time are extra fields. The
 * extra fields are serialized after the superclass data in a fixed order that the stream
 * constructor mirrors. They are rendered as JSON by addCustomXContentFields alongside the standard
 * shard summary, and status chooses the HTTP status from the shard outcome.
 */
package io.obronor.geo.routing;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.support.DefaultShardOperationFailedException;
import io.skylite.core.action.support.broadcast.BroadcastResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.StatusToXContentObject;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Broadcast result of a graph build: totals across all shards that
 * built graph capability.
 */
public class GraphBuildResponse extends BroadcastResponse implements StatusToXContentObject {

    private final int nodes;
    private final int edgeDocuments;
    private final int graphEdges;
    private final int hierarchyEdges;
    private final long tookInMillis;
    /**
     * built and alreadyBuilt are reported separately, as built and already_built, in the JSON
     * output.
     */
    private final int built;
    private final int alreadyBuilt;

    @SuppressWarnings("checkstyle:ParameterNumber")
    public GraphBuildResponse(
        int totalShards,
        int successfulShards,
        int failedShards,
        List<DefaultShardOperationFailedException> shardFailures,
        int nodes,
        int edgeDocuments,
        int graphEdges,
        int hierarchyEdges,
        long tookInMillis,
        int built,
        int alreadyBuilt
    ) {
        super(totalShards, successfulShards, failedShards, shardFailures);
        this.nodes = nodes;
        this.edgeDocuments = edgeDocuments;
        this.graphEdges = graphEdges;
        this.hierarchyEdges = hierarchyEdges;
        this.tookInMillis = tookInMillis;
        this.built = built;
        this.alreadyBuilt = alreadyBuilt;
    }

    /**
     * Reads in the same order that writeTo writes, with variable-length encodings for every
     * counter and for the elapsed time.
     */
    public GraphBuildResponse(StreamInput in) throws IOException {
        super(in);
        nodes = in.readVInt();
        edgeDocuments = in.readVInt();
        graphEdges = in.readVInt();
        hierarchyEdges = in.readVInt();
        tookInMillis = in.readVLong();
        built = in.readVInt();
        alreadyBuilt = in.readVInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeVInt(nodes);
        out.writeVInt(edgeDocuments);
        out.writeVInt(graphEdges);
        out.writeVInt(hierarchyEdges);
        out.writeVLong(tookInMillis);
        out.writeVInt(built);
        out.writeVInt(alreadyBuilt);
    }

    public int nodes() {
        return nodes;
    }

    public int edgeDocuments() {
        return edgeDocuments;
    }

    public int graphEdges() {
        return graphEdges;
    }

    public int hierarchyEdges() {
        return hierarchyEdges;
    }

    public long tookInMillis() {
        return tookInMillis;
    }

    public int built() {
        return built;
    }

    public int alreadyBuilt() {
        return alreadyBuilt;
    }

    @Override
    protected void addCustomXContentFields(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.field("built", built);
        builder.field("already_built", alreadyBuilt);
        builder.field("nodes", nodes);
        builder.field("edge_documents", edgeDocuments);
        builder.field("graph_edges", graphEdges);
        builder.field("hierarchy_edges", hierarchyEdges);
        // fill_in is the ratio of hierarchy edges to graph edges, rounded to two decimals: 1000
        // over 300 gives 3.333…, times 100 is 333.33, which rounds to 333 and divides back to
        // 3.33. It is left out when there are no graph edges, so the division never runs on zero.
        if (graphEdges > 0) {
            builder.field("fill_in", Math.round((double) hierarchyEdges / graphEdges * 100d) / 100d);
        }
        // Always writes took_in_millis; the human-readable took entry is added only when human
        // output is requested.
        builder.humanReadableField("took_in_millis", "took", new TimeValue(tookInMillis));
    }

    @Override
    public RestStatus status() {
        // Only a total failure, where no shard succeeded and at least one failed, takes the status
        // of the first shard failure; a partial success, and a response with no shards at all,
        // both answer OK.
        if (getSuccessfulShards() == 0 && getFailedShards() > 0) {
            return getShardFailures()[0].status();
        }
        return RestStatus.OK;
    }
}
