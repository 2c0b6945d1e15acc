package io.skylite.core.xcontent;

import io.skylite.common.xcontent.XContentType;

/** Stand-in for the host's known media types. */
public final class MediaTypeRegistry {
  public static final MediaType JSON = XContentType.JSON;

  private MediaTypeRegistry() {}
}
