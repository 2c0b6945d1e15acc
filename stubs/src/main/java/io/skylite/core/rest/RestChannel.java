package io.skylite.core.rest;

import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;

/** Stand-in for the host's channel that answers one request. */
public interface RestChannel {
  RestRequest request();

  /** A JSON writer that follows the request's {@code human} parameter. */
  XContentBuilder newBuilder() throws IOException;

  void sendResponse(RestResponse response);
}
