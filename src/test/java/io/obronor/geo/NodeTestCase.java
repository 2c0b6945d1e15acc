/*
 * Gives integration tests one shared node running the plug-in inside this JVM, plus a small HTTP
 * client for it. The first call to port() starts the node, and request() calls port() every time,
 * so subclasses never start it themselves. Because the node field is static, every test class in
 * the same JVM talks to the same node and sees the indices that other classes created.
 */
package io.obronor.geo;

import io.skylite.common.xcontent.XContentType;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.xcontent.XContentHelper;
import io.skylite.node.Node;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/** Starts one node with the plug-in, in process on a free port, and sends it HTTP requests. */
public abstract class NodeTestCase {
  /**
   * Null until the first port() call, then set once while holding the class lock.
   */
  private static Node node;
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /** A response: status, content type and body. */
  public record Response(int status, String contentType, byte[] bytes) {
    public String body() {
      return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public Map<String, Object> json() {
      return XContentHelper.convertToMap(new BytesReference(bytes), true, XContentType.JSON).v2();
    }
  }

  /**
   * Synchronized so that two callers asking at once start only one node; port 0 lets the node pick
   * a free port, which node.port() then reports.
   */
  protected static synchronized int port() {
    if (node == null) {
      try {
        node = Node.start(0);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return node.port();
  }

  protected static Response request(String method, String path, String body) {
    HttpRequest.Builder request =
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path))
            .method(
                method,
                body == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body));
    // The JSON content type is sent only with a body, so bodiless GETs carry none.
    if (body != null) {
      request.header("Content-Type", "application/json");
    }
    try {
      HttpResponse<byte[]> response =
          HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      return new Response(
          response.statusCode(),
          response.headers().firstValue("Content-Type").orElse(null),
          response.body());
    } catch (IOException | InterruptedException e) {
      // Transport failures and interrupts are rethrown unchecked, so callers, including @BeforeAll
      // setup, need no throws clauses.
      throw new IllegalStateException(e);
    }
  }

  protected static Response get(String path) {
    return request("GET", path, null);
  }
}
