package io.skylite.core.tasks;

import java.util.Map;

/** Stand-in for the host's record of a running request. */
public class Task {
  private final long id;
  private final String type;
  private final String action;
  private final String description;
  private final TaskId parentTaskId;
  private final Map<String, String> headers;

  public Task(
      long id, String type, String action, String description, TaskId parentTaskId,
      Map<String, String> headers) {
    this.id = id;
    this.type = type;
    this.action = action;
    this.description = description;
    this.parentTaskId = parentTaskId;
    this.headers = headers;
  }

  public long getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getAction() {
    return action;
  }

  public String getDescription() {
    return description;
  }

  public TaskId getParentTaskId() {
    return parentTaskId;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
