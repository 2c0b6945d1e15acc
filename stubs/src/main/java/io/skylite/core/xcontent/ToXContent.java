package io.skylite.core.xcontent;

import java.io.IOException;
import java.util.Map;

/** Stand-in for the host's contract of what renders itself as JSON. */
public interface ToXContent {
  Params EMPTY_PARAMS = new MapParams(Map.of());

  XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;

  /** Rendering options, read from the request's parameters. */
  interface Params {
    String param(String key);

    default boolean paramAsBoolean(String key, boolean defaultValue) {
      String value = param(key);
      return value == null ? defaultValue : value.isEmpty() || Boolean.parseBoolean(value);
    }
  }

  /** Params held in a map. */
  record MapParams(Map<String, String> params) implements Params {
    @Override
    public String param(String key) {
      return params.get(key);
    }
  }
}
