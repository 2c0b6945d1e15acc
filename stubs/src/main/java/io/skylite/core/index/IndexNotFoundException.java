package io.skylite.core.index;

import io.skylite.core.SkyliteException;
import io.skylite.core.rest.RestStatus;

/** Stand-in for the host's failure of a request naming an index that does not exist; 404. */
public class IndexNotFoundException extends SkyliteException {
  public IndexNotFoundException(String index) {
    super("no such index [" + index + "]");
  }

  @Override
  public RestStatus status() {
    return RestStatus.NOT_FOUND;
  }
}
