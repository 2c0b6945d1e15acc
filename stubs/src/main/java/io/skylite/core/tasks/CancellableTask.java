package io.skylite.core.tasks;

import java.util.Map;

/** Stand-in for the host's task that can be cancelled while it runs. */
public abstract class CancellableTask extends Task {
  private volatile String reasonCancelled;

  public CancellableTask(
      long id, String type, String action, String description, TaskId parentTaskId,
      Map<String, String> headers) {
    super(id, type, action, description, parentTaskId, headers);
  }

  /** Whether cancelling this task also cancels the tasks started on its behalf. */
  public abstract boolean shouldCancelChildrenOnCancellation();

  public boolean isCancelled() {
    return reasonCancelled != null;
  }

  public String getReasonCancelled() {
    return reasonCancelled;
  }

  void cancel(String reason) {
    reasonCancelled = reason;
  }
}
