package io.skylite.core.action.search;

import io.skylite.core.SkyliteException;

/** Stand-in for the host's failure of a search on its shards; its status is the cause's. */
public class SearchPhaseExecutionException extends SkyliteException {
  public SearchPhaseExecutionException(String phase, Throwable cause) {
    super("all shards failed in phase [" + phase + "]: " + cause.getMessage(), cause);
  }
}
