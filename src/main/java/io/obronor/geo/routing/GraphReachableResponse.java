/*
 * Holds a shard's reachable set as two parallel arrays, where costs[i] belongs to nodes[i], and
 * sends them as two long arrays in that order.
 */
package io.obronor.geo.routing;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Arrays;

/**
 * Shard-level reachable set: node ids and their costs, index-aligned.
 */
public class GraphReachableResponse extends ActionResponse {

    private final long[] nodes;
    private final long[] costs;

    /**
     * The arrays are kept as passed and the getters return them as they are, so changing them
     * afterwards changes this response.
     */
    public GraphReachableResponse(long[] nodes, long[] costs) {
        this.nodes = nodes;
        this.costs = costs;
    }

    public GraphReachableResponse(StreamInput in) throws IOException {
        this.nodes = in.readLongArray();
        this.costs = in.readLongArray();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLongArray(nodes);
        out.writeLongArray(costs);
    }

    public long[] nodes() {
        return nodes;
    }

    public long[] costs() {
        return costs;
    }

    public int size() {
        return nodes.length;
    }

    @Override
    public String toString() {
        // Lists the ids only when there are at most eight nodes: three nodes print as
        // "GraphReachableResponse[3 nodes [4, 9, 12]]", twenty as "GraphReachableResponse[20
        // nodes]".
        return "GraphReachableResponse[" + nodes.length + " nodes"
            + (nodes.length > 8 ? "" : " " + Arrays.toString(nodes))
            + "]";
    }
}
