package io.skylite.core.tasks;

/** Stand-in for the host's address of a task: its node and its number there. */
public record TaskId(String nodeId, long id) {
  public static final TaskId EMPTY_TASK_ID = new TaskId("", -1L);
}
