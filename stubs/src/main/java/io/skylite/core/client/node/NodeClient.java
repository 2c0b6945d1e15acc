package io.skylite.core.client.node;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesRequest;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.SearchService;
import io.skylite.node.ActionModule;
import org.opensearch.indices.IndicesService;

/** Stand-in for the host's client of the local node, handed to the REST handlers. */
public class NodeClient implements Client {
  private final IndicesService indicesService;
  private final SearchService searchService;
  private ActionModule actions;

  public NodeClient(IndicesService indicesService, SearchService searchService) {
    this.indicesService = indicesService;
    this.searchService = searchService;
  }

  /** Hands the client the node's transport actions, and the search this client for rewrites. */
  public void initialize(ActionModule actions) {
    this.actions = actions;
    searchService.client(this);
  }

  @Override
  public <Request extends ActionRequest, Response extends ActionResponse> void execute(
      ActionType<Response> action, Request request, ActionListener<Response> listener) {
    actions.execute(action, request, listener);
  }

  public IndicesService indicesService() {
    return indicesService;
  }

  public SearchService searchService() {
    return searchService;
  }

  public void search(SearchRequest request, ActionListener<SearchResponse> listener) {
    SearchResponse response;
    try {
      // The search runs at once on the calling thread through the search service, and the listener
      // is called before search returns, unlike the host's client, which dispatches a transport
      // action.
      response = searchService.search(request);
    } catch (Exception e) {
      listener.onFailure(e);
      return;
    }
    listener.onResponse(response);
  }

  public void fieldCaps(
      FieldCapabilitiesRequest request, ActionListener<FieldCapabilitiesResponse> listener) {
    FieldCapabilitiesResponse response;
    try {
      response = FieldCapabilitiesResponse.of(indicesService, request);
    } catch (Exception e) {
      listener.onFailure(e);
      return;
    }
    listener.onResponse(response);
  }
}
