package io.skylite.core.common;

import io.skylite.core.SkyliteException;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentLocation;

/**
 * Stand-in for the host's error in a request body, at a place in it; the message is kept as given
 * (the host reports the place apart from it).
 */
public class ParsingException extends SkyliteException {
  public ParsingException(XContentLocation location, String message, Throwable cause) {
    super(message, cause);
  }

  public ParsingException(XContentLocation location, String message) {
    this(location, message, null);
  }

  @Override
  public RestStatus status() {
    return RestStatus.BAD_REQUEST;
  }
}
