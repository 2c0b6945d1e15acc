package io.skylite.core.threadpool;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the host's named executors; {@code search} and {@code management} are served. */
public class ThreadPool {
  private final Map<String, ExecutorService> executors =
      Map.of("search", pool(), "management", pool());

  private static ExecutorService pool() {
    return Executors.newCachedThreadPool(Thread.ofPlatform().daemon().factory());
  }

  public ExecutorService executor(String name) {
    ExecutorService executor = executors.get(name);
    if (executor == null) {
      throw new IllegalArgumentException("no executor [" + name + "]");
    }
    return executor;
  }
}
