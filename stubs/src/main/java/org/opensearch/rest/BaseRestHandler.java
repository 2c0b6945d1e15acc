package org.opensearch.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host's base of REST handlers: prepares the request, refuses query parameters
 * that nothing read, then lets the prepared consumer answer on the channel.
 */
public abstract class BaseRestHandler implements RestHandler {
  /** Parameters that the host itself reads when rendering a response. */
  private static final Set<String> RESPONSE_PARAMS = Set.of("pretty", "human", "error_trace");

  @Override
  public abstract List<Route> routes();

  public abstract String getName();

  protected abstract RestChannelConsumer prepareRequest(RestRequest request, NodeClient client)
      throws IOException;

  @Override
  public final void handleRequest(RestRequest request, RestChannel channel, NodeClient client)
      throws Exception {
    RestChannelConsumer action = prepareRequest(request, client);
    Set<String> unread = request.unconsumedParams();
    unread.removeAll(RESPONSE_PARAMS);
    if (!unread.isEmpty()) {
      throw new IllegalArgumentException(
          "request [" + request.path() + "] contains unrecognized parameter"
              + (unread.size() > 1 ? "s: " : ": ") + unread);
    }
    action.accept(channel);
  }

  /** What a prepared request does with its channel. */
  @FunctionalInterface
  public interface RestChannelConsumer {
    void accept(RestChannel channel) throws Exception;
  }
}
