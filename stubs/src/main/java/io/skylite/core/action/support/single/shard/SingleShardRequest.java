package io.skylite.core.action.support.single.shard;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import java.io.IOException;

/** Stand-in for the host's request answered by one copy of one shard of one index. */
public abstract class SingleShardRequest<R extends SingleShardRequest<R>> extends ActionRequest {
  protected String index;

  protected SingleShardRequest() {}

  protected SingleShardRequest(String index) {
    this.index = index;
  }

  protected SingleShardRequest(StreamInput in) throws IOException {
    super(in);
    index = in.readOptionalString();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeOptionalString(index);
  }

  protected ActionRequestValidationException validateNonNullIndex() {
    return index == null ? ValidateActions.addValidationError("index is missing", null) : null;
  }

  public String index() {
    return index;
  }
}
