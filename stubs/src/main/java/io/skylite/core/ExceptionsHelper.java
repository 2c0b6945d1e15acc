package io.skylite.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import io.skylite.core.rest.RestStatus;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Stand-in for the host's mapping of exceptions to HTTP statuses and error names. */
public final class ExceptionsHelper {
  private ExceptionsHelper() {}

  public static RestStatus status(Throwable t) {
    t = unwrap(t);
    if (t instanceof SkyliteException e) {
      return e.status();
    }
    if (t instanceof IllegalArgumentException || t instanceof JsonProcessingException) {
      return RestStatus.BAD_REQUEST;
    }
    return RestStatus.INTERNAL_SERVER_ERROR;
  }

  /** Peels the wrappers that only carry another exception across threads. */
  public static Throwable unwrap(Throwable t) {
    while ((t instanceof ExecutionException
            || t instanceof CompletionException
            || t instanceof UncheckedIOException)
        && t.getCause() != null) {
      t = t.getCause();
    }
    return t;
  }

  /** The snake-case error type of an exception, as rendered in an error body. */
  public static String type(Throwable t) {
    return t.getClass()
        .getSimpleName()
        .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
        .toLowerCase(Locale.ROOT);
  }
}
