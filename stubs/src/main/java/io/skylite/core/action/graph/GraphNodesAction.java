package io.skylite.core.action.graph;

import io.skylite.core.action.ActionType;

/** Stand-in for the host's action of the nodes a walk over a graph_edge field reaches. */
public final class GraphNodesAction extends ActionType<GraphNodesResponse> {
  public static final String NAME = "indices:data/read/graph/nodes";
  public static final GraphNodesAction INSTANCE = new GraphNodesAction();

  private GraphNodesAction() {
    super(NAME, GraphNodesResponse::new);
  }
}
