package io.skylite.common.xcontent;

import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;

/** Stand-in for the host's factory of JSON writers. */
public final class XContentFactory {
  private XContentFactory() {}

  public static XContentBuilder jsonBuilder() throws IOException {
    return XContentBuilder.builder(XContentType.JSON.xContent());
  }
}
