package io.skylite.core.action.graph;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import java.io.IOException;

/**
 * Stand-in for the host's request of a walk over the {@code graph_edge} field of an index: from
 * {@code source}, at most {@code hops} edges deep ({@link Integer#MAX_VALUE} = unbounded), reaching
 * at most {@code maxNodes} nodes.
 */
public class GraphNodesRequest extends ActionRequest {
  private final String index;
  private final String field;
  private final long source;
  private final int hops;
  private final int maxNodes;

  public GraphNodesRequest(String index, String field, long source, int hops, int maxNodes) {
    this.index = index;
    this.field = field;
    this.source = source;
    this.hops = hops;
    this.maxNodes = maxNodes;
  }

  public GraphNodesRequest(StreamInput in) throws IOException {
    index = in.readString();
    field = in.readString();
    source = in.readLong();
    hops = in.readVInt();
    maxNodes = in.readVInt();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(index);
    out.writeString(field);
    out.writeLong(source);
    out.writeVInt(hops);
    out.writeVInt(maxNodes);
  }

  @Override
  public ActionRequestValidationException validate() {
    return null;
  }

  public String index() {
    return index;
  }

  public String field() {
    return field;
  }

  public long source() {
    return source;
  }

  public int hops() {
    return hops;
  }

  public int maxNodes() {
    return maxNodes;
  }
}
