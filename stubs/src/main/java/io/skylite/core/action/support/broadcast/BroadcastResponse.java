package io.skylite.core.action.support.broadcast;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.support.DefaultShardOperationFailedException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.List;

/** Stand-in for the host's response of a broadcast: the shard counts and failures. */
public class BroadcastResponse extends ActionResponse implements ToXContentObject {
  private final int totalShards;
  private final int successfulShards;
  private final int failedShards;
  private final List<DefaultShardOperationFailedException> shardFailures;

  public BroadcastResponse(
      int totalShards, int successfulShards, int failedShards,
      List<DefaultShardOperationFailedException> shardFailures) {
    this.totalShards = totalShards;
    this.successfulShards = successfulShards;
    this.failedShards = failedShards;
    this.shardFailures = shardFailures == null ? List.of() : shardFailures;
  }

  public BroadcastResponse(StreamInput in) throws IOException {
    totalShards = in.readVInt();
    successfulShards = in.readVInt();
    failedShards = in.readVInt();
    shardFailures = in.readList(DefaultShardOperationFailedException::new);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeVInt(totalShards);
    out.writeVInt(successfulShards);
    out.writeVInt(failedShards);
    out.writeList(shardFailures);
  }

  public int getSuccessfulShards() {
    return successfulShards;
  }

  public int getFailedShards() {
    return failedShards;
  }

  public DefaultShardOperationFailedException[] getShardFailures() {
    return shardFailures.toArray(new DefaultShardOperationFailedException[0]);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject().startObject("_shards").field("total", totalShards)
        .field("successful", successfulShards).field("failed", failedShards);
    if (!shardFailures.isEmpty()) {
      builder.startArray("failures");
      for (DefaultShardOperationFailedException failure : shardFailures) {
        failure.toXContent(builder, params);
      }
      builder.endArray();
    }
    builder.endObject();
    addCustomXContentFields(builder, params);
    return builder.endObject();
  }

  protected void addCustomXContentFields(XContentBuilder builder, ToXContent.Params params)
      throws IOException {}
}
