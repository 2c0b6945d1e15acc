package io.obronor.geo.routing;

import io.skylite.core.action.ActionType;

/**
 * Shard-level query for the nodes reachable from a source node in the
 * shard's routing graph, with their costs.
 */
public class GraphReachableAction extends ActionType<GraphReachableResponse> {

    /** Full action name. */
    public static final String NAME = "indices:data/read/graph/reachable";

    /** The singleton instance. */
    public static final GraphReachableAction INSTANCE = new GraphReachableAction();

    private GraphReachableAction() {
        super(NAME, GraphReachableResponse::new);
    }
}
