package io.skylite.core.action.support.broadcast;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import java.io.IOException;

/** Stand-in for the host's request sent to every shard of some indices. */
public abstract class BroadcastRequest<R extends BroadcastRequest<R>> extends ActionRequest {
  private String[] indices;
  private IndicesOptions indicesOptions = IndicesOptions.strictExpandOpen();

  protected BroadcastRequest(String... indices) {
    this.indices = indices;
  }

  protected BroadcastRequest(StreamInput in) throws IOException {
    super(in);
    indices = in.readStringArray();
    indicesOptions = IndicesOptions.readIndicesOptions(in);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeStringArray(indices);
    indicesOptions.writeIndicesOptions(out);
  }

  @Override
  public ActionRequestValidationException validate() {
    return null;
  }

  public String[] indices() {
    return indices;
  }

  public IndicesOptions indicesOptions() {
    return indicesOptions;
  }

  @SuppressWarnings("unchecked")
  public R indicesOptions(IndicesOptions indicesOptions) {
    this.indicesOptions = indicesOptions;
    return (R) this;
  }
}
