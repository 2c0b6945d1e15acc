package io.skylite.core.client.node;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesRequest;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.SearchService;
import org.opensearch.indices.IndicesService;

/** Stand-in for the host's client of the local node, handed to the REST handlers. */
public class NodeClient {
  private final IndicesService indicesService;
  private final SearchService searchService;

  public NodeClient(IndicesService indicesService, SearchService searchService) {
    this.indicesService = indicesService;
    this.searchService = searchService;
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
