package io.obronor.geo.routing;

import io.skylite.core.action.ActionType;

/** Shard-level graph stats: disk footprint, build and traffic counters. */
public class GraphStatsAction extends ActionType<GraphStatsResponse> {

    /** Full action name. */
    public static final String NAME = "indices:monitor/graph/stats";

    /** The singleton instance. */
    public static final GraphStatsAction INSTANCE = new GraphStatsAction();

    private GraphStatsAction() {
        super(NAME, GraphStatsResponse::new);
    }
}
