package io.skylite.core.tasks;

import java.util.Map;

/** Stand-in for the host's record of a running request. */
public class Task {
  private final long id;
  private final String description;
  private final TaskId parentTaskId;

  public Task(
      long id, String type, String action, String description, TaskId parentTaskId,
      Map<String, String> headers) {
    this.id = id;
    this.description = description;
    this.parentTaskId = parentTaskId;
  }

  public long getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public TaskId getParentTaskId() {
    return parentTaskId;
  }
}
