package io.skylite.core.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host's register of the node's running tasks and their cancellation. */
public class TaskManager {
  private final String nodeId;
  private final AtomicLong ids = new AtomicLong();
  private final Map<Long, Task> tasks = new ConcurrentHashMap<>();

  public TaskManager(String nodeId) {
    this.nodeId = nodeId;
  }

  public long newTaskId() {
    return ids.incrementAndGet();
  }

  public TaskId taskId(Task task) {
    return new TaskId(nodeId, task.getId());
  }

  /** Holds the task until unregistered; a child of a cancelled parent starts cancelled. */
  public <T extends Task> T register(T task) {
    tasks.put(task.getId(), task);
    TaskId parent = task.getParentTaskId();
    if (task instanceof CancellableTask child && nodeId.equals(parent.nodeId())
        && tasks.get(parent.id()) instanceof CancellableTask p
        && p.isCancelled() && p.shouldCancelChildrenOnCancellation()) {
      child.cancel(p.getReasonCancelled());
    }
    return task;
  }

  public void unregister(Task task) {
    tasks.remove(task.getId());
  }

  /** Cancels the task and, when it says so, the tasks started on its behalf. */
  public void cancel(CancellableTask task, String reason) {
    task.cancel(reason);
    if (task.shouldCancelChildrenOnCancellation()) {
      for (Task t : tasks.values()) {
        if (t instanceof CancellableTask child && taskId(task).equals(t.getParentTaskId())) {
          cancel(child, reason);
        }
      }
    }
  }
}
