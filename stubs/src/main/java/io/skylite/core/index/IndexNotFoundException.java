package io.skylite.core.index;

import io.skylite.core.SkyliteException;
import io.skylite.core.rest.RestStatus;

/** Stand-in for the host's error for a name that matches no index; a 404. */
public class IndexNotFoundException extends SkyliteException {
  public IndexNotFoundException(String index) {
    super("no such index [" + index + "]");
  }

  @Override
  public RestStatus status() {
    return RestStatus.NOT_FOUND;
  }
}
