package io.skylite.node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.skylite.core.action.graph.GraphNodesAction;
import io.skylite.core.action.graph.TransportGraphNodesAction;
import io.skylite.core.aggregations.AggregationModule;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.index.query.QueryRegistry;
import io.skylite.core.ingest.IngestService;
import io.skylite.core.ingest.RestPutPipelineAction;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.search.SearchService;
import io.skylite.core.search.pipeline.SearchPipelineService;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.node.rest.RestCreateIndexAction;
import io.skylite.node.rest.RestGetAction;
import io.skylite.node.rest.RestIndexAction;
import io.skylite.node.rest.RestSearchAction;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.opensearch.indices.IndicesService;
import org.opensearch.rest.BytesRestResponse;

/**
 * The start of the host stand-in: a plain, single-node, in-memory replacement of the search host
 * (not the host itself). It loads the plug-ins through {@link ServiceLoader} and serves their REST
 * routes over HTTP on 127.0.0.1, with the JDK's built-in HTTP server. The port comes from the
 * setting {@code http.port} (default 9200; 0 picks a free port).
 */
public final class Node implements Closeable {
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final List<RegisteredRoute> routes = new ArrayList<>();
  private final NamedWriteableRegistry writeables = new NamedWriteableRegistry();
  private final IndicesService indicesService = new IndicesService();
  private final NodeClient client =
      new NodeClient(indicesService, new SearchService(indicesService, writeables));

  private record RegisteredRoute(RestRequest.Method method, String[] segments, RestHandler handler) {
    /** Literal segments sort before parameters, so the most literal route wins. */
    String rank() {
      StringBuilder rank = new StringBuilder();
      for (String s : segments) {
        rank.append(s.startsWith("{") ? '1' : '0');
      }
      return rank.toString();
    }
  }

  private Node(List<Plugin> plugins, int port) throws IOException {
    IngestService ingest = new IngestService(plugins);
    ActionModule actions = new ActionModule(writeables, indicesService);
    SearchPipelineService searchPipelines = new SearchPipelineService(plugins);
    actions.register(GraphNodesAction.INSTANCE, TransportGraphNodesAction.class);
    List.of(new RestCreateIndexAction(), new RestIndexAction(ingest), new RestGetAction(),
        new RestSearchAction(searchPipelines),
        new RestPutPipelineAction("/_ingest/pipeline/{id}", ingest::putPipeline),
        new RestPutPipelineAction("/_search/pipeline/{id}", searchPipelines::putPipeline))
        .forEach(this::register);
    QueryRegistry.register(QueryRegistry.HOST_QUERIES, writeables);
    client.searchService().addPhase(new AggregationModule(plugins, writeables));
    for (Plugin plugin : plugins) {
      plugin.getRestHandlers().forEach(this::register);
      QueryRegistry.register(plugin.getQueries(), writeables);
      plugin.getActions().forEach(a -> actions.register(a.action(), a.transportAction()));
    }
    client.initialize(actions);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    Node node = start(Integer.parseInt(System.getProperty("http.port", "9200")));
    System.out.println("node started on http://127.0.0.1:" + node.port());
  }

  /** Starts a node with the plug-ins found on the class path. */
  public static Node start(int port) throws IOException {
    List<Plugin> plugins = new ArrayList<>();
    ServiceLoader.load(Plugin.class).forEach(plugins::add);
    return new Node(plugins, port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  private void register(RestHandler handler) {
    for (RestHandler.Route route : handler.routes()) {
      routes.add(new RegisteredRoute(route.method(), split(route.path()), handler));
    }
  }

  private static String[] split(String path) {
    return path.replaceAll("^/+|/+$", "").split("/+");
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String rawPath = exchange.getRequestURI().getRawPath();
    Map<String, String> params = new HashMap<>();
    Set<String> queryParams = new LinkedHashSet<>();
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        if (!pair.isEmpty()) {
          int eq = pair.indexOf('=');
          String key = decode(eq < 0 ? pair : pair.substring(0, eq));
          params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
          queryParams.add(key);
        }
      }
    }
    RestRequest.Method method;
    try {
      method = RestRequest.Method.valueOf(exchange.getRequestMethod());
    } catch (IllegalArgumentException e) {
      method = null;
    }
    String[] segments = split(rawPath);
    RegisteredRoute match = null;
    boolean pathMatched = false;
    Map<String, String> pathParams = null;
    for (RegisteredRoute route : routes) {
      Map<String, String> bound = bind(route.segments(), segments);
      if (bound == null) {
        continue;
      }
      pathMatched = true;
      if (route.method() == method
          && (match == null || route.rank().compareTo(match.rank()) < 0)) {
        match = route;
        pathParams = bound;
      }
    }
    if (pathParams != null) {
      params.putAll(pathParams);
    }
    RestRequest request =
        new RestRequest(method, decode(rawPath), params, queryParams, body);
    Channel channel = new Channel(exchange, request);
    if (match == null) {
      RestStatus status = pathMatched ? RestStatus.METHOD_NOT_ALLOWED : RestStatus.NOT_FOUND;
      channel.sendResponse(
          new BytesRestResponse(
              status,
              "application/json",
              channel.newBuilder().startObject()
                  .field("error", "no handler found for uri [" + rawPath + "] and method ["
                      + exchange.getRequestMethod() + "]")
                  .field("status", status.getStatus()).endObject().toString()));
      return;
    }
    try {
      match.handler().handleRequest(request, channel, client);
    } catch (Exception e) {
      channel.sendResponse(new BytesRestResponse(channel, e));
    }
  }

  private static Map<String, String> bind(String[] template, String[] segments) {
    if (template.length != segments.length) {
      return null;
    }
    Map<String, String> bound = new HashMap<>();
    for (int i = 0; i < template.length; i++) {
      String t = template[i];
      if (t.startsWith("{") && t.endsWith("}")) {
        bound.put(t.substring(1, t.length() - 1), decode(segments[i]));
      } else if (!t.equals(segments[i])) {
        return null;
      }
    }
    return bound;
  }

  private static String decode(String s) {
    return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Answers one exchange, once. */
  private static final class Channel implements RestChannel {
    private final HttpExchange exchange;
    private final RestRequest request;
    private final AtomicBoolean sent = new AtomicBoolean();

    Channel(HttpExchange exchange, RestRequest request) {
      this.exchange = exchange;
      this.request = request;
    }

    @Override
    public RestRequest request() {
      return request;
    }

    @Override
    public XContentBuilder newBuilder() throws IOException {
      return XContentBuilder.builder(null).humanReadable(request.paramAsBoolean("human", false));
    }

    @Override
    public void sendResponse(RestResponse response) {
      if (!sent.compareAndSet(false, true)) {
        throw new IllegalStateException("a response was already sent");
      }
      try (exchange) {
        byte[] content = response.content();
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        exchange.sendResponseHeaders(response.status().getStatus(), content.length == 0 ? -1
            : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(content);
        }
      } catch (IOException e) {
        // The client went away; nothing is left to answer.
      }
    }
  }
}
