package io.skylite.core.search.fetch.subphase;

import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's choice of whether and which parts of {@code _source} a hit returns:
 * include and exclude patterns over dotted paths, with {@code *} wildcards.
 */
public class FetchSourceContext {
  private final boolean fetchSource;
  private final String[] includes;
  private final String[] excludes;

  public FetchSourceContext(boolean fetchSource, String[] includes, String[] excludes) {
    this.fetchSource = fetchSource;
    this.includes = includes == null ? new String[0] : includes;
    this.excludes = excludes == null ? new String[0] : excludes;
  }

  public boolean fetchSource() {
    return fetchSource;
  }

  public String[] includes() {
    return includes;
  }

  public String[] excludes() {
    return excludes;
  }

  /** {@code _source}: true, false, a pattern, an array of patterns, or {includes, excludes}. */
  @SuppressWarnings("unchecked")
  public static FetchSourceContext fromXContent(XContentParser parser) throws IOException {
    return switch (parser.currentToken()) {
      case VALUE_BOOLEAN -> new FetchSourceContext(parser.booleanValue(), null, null);
      case VALUE_STRING -> new FetchSourceContext(true, new String[] {parser.text()}, null);
      case START_ARRAY -> new FetchSourceContext(true, strings(parser.list()), null);
      case START_OBJECT -> {
        Map<String, Object> body = new LinkedHashMap<>(parser.map());
        Object includes = body.remove("includes");
        Object excludes = body.remove("excludes");
        if (!body.isEmpty()) {
          throw new IllegalArgumentException("[_source] does not support " + body.keySet());
        }
        yield new FetchSourceContext(true, strings(includes), strings(excludes));
      }
      default -> throw new IllegalArgumentException(
          "[_source] must be a boolean, a string, an array or an object");
    };
  }

  private static String[] strings(Object value) {
    if (value == null) {
      return null;
    }
    return value instanceof List<?> list ? list.stream().map(String::valueOf).toArray(String[]::new)
        : new String[] {value.toString()};
  }

  /** Whether the source needs filtering at all. */
  public boolean filters() {
    return includes.length > 0 || excludes.length > 0;
  }

  /** A copy of the source with only the included, not excluded, paths. */
  public Map<String, Object> filter(Map<String, Object> source) {
    return filter(source, "");
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> filter(Map<String, Object> map, String prefix) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : map.entrySet()) {
      String path = prefix + e.getKey();
      if (matches(excludes, path)) {
        continue;
      }
      if (includes.length == 0 || matches(includes, path)) {
        out.put(e.getKey(), e.getValue() instanceof Map<?, ?> m && excludes.length > 0
            ? filter((Map<String, Object>) m, path + ".") : e.getValue());
      } else if (e.getValue() instanceof Map<?, ?> m) {
        Map<String, Object> inner = filter((Map<String, Object>) m, path + ".");
        if (!inner.isEmpty()) {
          out.put(e.getKey(), inner);
        }
      }
    }
    return out;
  }

  /** A pattern matches the path itself or an object above it. */
  private static boolean matches(String[] patterns, String path) {
    for (String pattern : patterns) {
      String regex = pattern.replace(".", "\\.").replace("*", ".*");
      if (path.matches(regex) || path.matches(regex + "\\..*")) {
        return true;
      }
    }
    return false;
  }
}
