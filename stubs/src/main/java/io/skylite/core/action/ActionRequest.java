package io.skylite.core.action;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.tasks.Task;
import io.skylite.core.tasks.TaskId;
import java.io.IOException;
import java.util.Map;

/** Stand-in for the host's base of transport requests: validated, then run under a task. */
public abstract class ActionRequest implements Writeable {
  protected ActionRequest() {}

  protected ActionRequest(StreamInput in) throws IOException {}

  /** The validation errors, or null when the request is valid. */
  public abstract ActionRequestValidationException validate();

  public Task createTask(
      long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
    return new Task(id, type, action, toString(), parentTaskId, headers);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {}
}
