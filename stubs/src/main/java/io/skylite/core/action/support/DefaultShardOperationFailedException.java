package io.skylite.core.action.support;

import io.skylite.core.ExceptionsHelper;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;

/** Stand-in for the host's record of one shard's failure, with the status its cause answers. */
public class DefaultShardOperationFailedException implements Writeable, ToXContent {
  private final String index;
  private final int shardId;
  private final String type;
  private final String reason;
  private final RestStatus status;

  public DefaultShardOperationFailedException(String index, int shardId, Throwable cause) {
    Throwable t = ExceptionsHelper.unwrap(cause);
    this.index = index;
    this.shardId = shardId;
    this.type = ExceptionsHelper.type(t);
    this.reason = t.getMessage();
    this.status = ExceptionsHelper.status(cause);
  }

  public DefaultShardOperationFailedException(StreamInput in) throws IOException {
    index = in.readOptionalString();
    shardId = in.readVInt();
    type = in.readString();
    reason = in.readOptionalString();
    status = in.readEnum(RestStatus.class);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeOptionalString(index);
    out.writeVInt(shardId);
    out.writeString(type);
    out.writeOptionalString(reason);
    out.writeEnum(status);
  }

  public RestStatus status() {
    return status;
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject().field("shard", shardId).field("index", index)
        .field("status", status.name()).startObject("reason").field("type", type)
        .field("reason", reason).endObject();
    return builder.endObject();
  }
}
