package io.skylite.core.transport;

import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.tasks.TaskManager;
import io.skylite.core.threadpool.ThreadPool;

/**
 * Stand-in for the host's transport between nodes. The one node keeps here what a hop needs: its
 * executors, its tasks, and the registry that reads named values back from bytes.
 */
public record TransportService(
    ThreadPool threadPool, TaskManager taskManager, NamedWriteableRegistry registry) {
  public ThreadPool getThreadPool() {
    return threadPool;
  }

  public TaskManager getTaskManager() {
    return taskManager;
  }
}
