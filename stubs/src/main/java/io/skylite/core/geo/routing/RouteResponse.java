package io.skylite.core.geo.routing;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the host's route answer: whether a route was found, its cost and its nodes. */
public class RouteResponse extends ActionResponse implements ToXContentObject {
  private final boolean found;
  private final long cost;
  private final List<Long> nodes;

  public RouteResponse(boolean found, long cost, List<Long> nodes) {
    this.found = found;
    this.cost = cost;
    this.nodes = nodes;
  }

  public RouteResponse(StreamInput in) throws IOException {
    found = in.readBoolean();
    cost = in.readLong();
    nodes = Arrays.stream(in.readLongArray()).boxed().toList();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeBoolean(found);
    out.writeLong(cost);
    out.writeLongArray(nodes.stream().mapToLong(Long::longValue).toArray());
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    return builder.startObject().field("found", found).field("cost", cost)
        .field("nodes", nodes).endObject();
  }
}
