package io.skylite.core.xcontent;

import io.skylite.core.rest.RestStatus;

/** Stand-in for the host's JSON object that also chooses its HTTP status. */
public interface StatusToXContentObject extends ToXContentObject {
  RestStatus status();
}
