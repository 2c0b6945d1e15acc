package io.skylite.core.xcontent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/** Stand-in for the host's parser over a map: the map is written as JSON and read back. */
public class MapXContentParser extends JsonXContentParser {
  public MapXContentParser(
      NamedXContentRegistry registry,
      DeprecationHandler deprecationHandler,
      Map<String, Object> map,
      MediaType mediaType) {
    super(json(map));
  }

  private static byte[] json(Map<String, Object> map) {
    try {
      return XContentBuilder.builder(null).map(map).toBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
