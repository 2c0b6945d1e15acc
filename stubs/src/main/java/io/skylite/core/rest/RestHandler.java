package io.skylite.core.rest;

import io.skylite.core.client.node.NodeClient;
import java.util.List;

/** Stand-in for the host's handler of REST requests. */
public interface RestHandler {
  List<Route> routes();

  void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception;

  /** A method and a path template, whose {@code {name}} segments become path parameters. */
  record Route(RestRequest.Method method, String path) {}
}
