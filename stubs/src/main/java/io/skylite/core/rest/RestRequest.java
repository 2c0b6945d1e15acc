package io.skylite.core.rest;

import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.xcontent.JsonXContentParser;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Stand-in for the host's REST request: path and query parameters alike, and a body. */
public class RestRequest {
  /** The HTTP methods served. */
  public enum Method {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD
  }

  private final Method method;
  private final String path;
  private final Map<String, String> params;
  private final Set<String> queryParams;
  private final byte[] content;
  private final Set<String> consumed = new HashSet<>();

  public RestRequest(
      Method method, String path, Map<String, String> params, Set<String> queryParams,
      byte[] content) {
    this.method = method;
    this.path = path;
    this.params = params;
    this.queryParams = queryParams;
    this.content = content;
  }

  public Method method() {
    return method;
  }

  public String path() {
    return path;
  }

  /** A path or query parameter, null when absent; the name counts as read. */
  public String param(String key) {
    consumed.add(key);
    return params.get(key);
  }

  public boolean paramAsBoolean(String key, boolean defaultValue) {
    String value = param(key);
    return value == null ? defaultValue : value.isEmpty() || Boolean.parseBoolean(value);
  }

  public boolean hasParam(String key) {
    return params.containsKey(key);
  }

  public Map<String, String> params() {
    return params;
  }

  /** The query parameters that no one read. */
  public Set<String> unconsumedParams() {
    Set<String> unread = new TreeSet<>(queryParams);
    unread.removeAll(consumed);
    return unread;
  }

  public boolean hasContent() {
    return content.length > 0;
  }

  public BytesReference content() {
    return new BytesReference(content);
  }

  public boolean hasContentOrSourceParam() {
    return hasContent() || hasParam("source");
  }

  /** A fresh parser over the body, or over the {@code source} parameter. */
  public XContentParser contentOrSourceParamParser() throws IOException {
    String source = param("source");
    if (!hasContent() && source == null) {
      throw new IllegalArgumentException("request body or source parameter is required");
    }
    return new JsonXContentParser(
        hasContent() ? content : source.getBytes(StandardCharsets.UTF_8));
  }
}
