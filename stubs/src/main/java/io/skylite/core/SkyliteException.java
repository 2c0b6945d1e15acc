package io.skylite.core;

import io.skylite.core.rest.RestStatus;

/** Stand-in for the host's base exception: one that knows the HTTP status it answers with. */
public class SkyliteException extends RuntimeException {
  public SkyliteException(String message) {
    super(message);
  }

  public SkyliteException(String message, Throwable cause) {
    super(message, cause);
  }

  public RestStatus status() {
    Throwable cause = getCause();
    return cause == null ? RestStatus.INTERNAL_SERVER_ERROR : ExceptionsHelper.status(cause);
  }
}
