package io.skylite.core.cluster.block;

import io.skylite.core.SkyliteException;

/** Stand-in for the host's failure of an operation that a cluster block stops. */
public class ClusterBlockException extends SkyliteException {
  public ClusterBlockException(String message) {
    super(message);
  }
}
