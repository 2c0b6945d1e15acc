package io.skylite.core.xcontent;

import io.skylite.common.collect.Tuple;
import io.skylite.common.xcontent.XContentType;
import io.skylite.core.common.bytes.BytesReference;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/** Stand-in for the host's helpers over bodies. */
public final class XContentHelper {
  private XContentHelper() {}

  /** Reads bytes into a mutable map; JSON is the only type. */
  public static Tuple<? extends MediaType, Map<String, Object>> convertToMap(
      BytesReference bytes, boolean ordered, MediaType mediaType) {
    try (XContentParser parser = new JsonXContentParser(bytes.toBytes())) {
      return new Tuple<>(XContentType.JSON, parser.map());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
