package io.skylite.common.xcontent;

import io.skylite.core.xcontent.MediaType;
import io.skylite.core.xcontent.XContent;

/** Stand-in for the host's content types; JSON is the only one. */
public enum XContentType implements MediaType, XContent {
  JSON;

  @Override
  public XContent xContent() {
    return this;
  }
}
