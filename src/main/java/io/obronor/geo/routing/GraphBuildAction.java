package io.obronor.geo.routing;

import io.skylite.core.action.ActionType;

/**
 * Broadcast admin action that builds the routing graph capability of one
 * or more indices.
 */
public class GraphBuildAction extends ActionType<GraphBuildResponse> {

    /** Full action name. */
    public static final String NAME = "indices:admin/graph/build";

    /** The singleton instance. */
    public static final GraphBuildAction INSTANCE = new GraphBuildAction();

    private GraphBuildAction() {
        super(NAME, GraphBuildResponse::new);
    }
}
