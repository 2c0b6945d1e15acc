package io.skylite.core.tasks;

import io.skylite.core.SkyliteException;

/** Stand-in for the host's failure of work whose task was cancelled. */
public class TaskCancelledException extends SkyliteException {
  public TaskCancelledException(String message) {
    super(message);
  }
}
