package io.skylite.core.action.graph;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import java.io.IOException;

/**
 * Stand-in for the host's answer of a graph walk: the ids of the nodes reached (the source among
 * them), and whether more were reachable than the cap allowed.
 */
public class GraphNodesResponse extends ActionResponse {
  private final long[] nodes;
  private final boolean truncated;

  public GraphNodesResponse(long[] nodes, boolean truncated) {
    this.nodes = nodes;
    this.truncated = truncated;
  }

  public GraphNodesResponse(StreamInput in) throws IOException {
    nodes = in.readLongArray();
    truncated = in.readBoolean();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeLongArray(nodes);
    out.writeBoolean(truncated);
  }

  public long[] nodes() {
    return nodes;
  }

  public boolean truncated() {
    return truncated;
  }
}
