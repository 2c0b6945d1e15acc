package io.skylite.core.index.query;

import io.skylite.core.SkyliteException;
import io.skylite.core.index.Index;
import io.skylite.core.rest.RestStatus;

/** Stand-in for the host's error in turning a query into a Lucene query on a shard; a 400. */
public class QueryShardException extends SkyliteException {
  public QueryShardException(Index index, String message) {
    super(message);
  }

  @Override
  public RestStatus status() {
    return RestStatus.BAD_REQUEST;
  }
}
