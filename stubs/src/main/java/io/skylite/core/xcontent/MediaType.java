package io.skylite.core.xcontent;

import java.io.IOException;

/** Stand-in for the host's media type of a body. */
public interface MediaType {
  XContent xContent();

  default XContentBuilder contentBuilder() throws IOException {
    return XContentBuilder.builder(xContent());
  }
}
