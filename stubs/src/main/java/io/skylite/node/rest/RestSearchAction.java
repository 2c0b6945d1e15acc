/*
 * Unlike OpenSearch, which also serves /_search with no index and reads URL parameters such as q,
 * from, size and sort, this stub uses only the body, typed_keys and search_pipeline.
 */
package io.skylite.node.rest;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.Strings;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.pipeline.SearchPipelineService;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.List;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * The stand-in's {@code GET|POST /{index}/_search}: a comma list or wildcards of indices; {@code
 * ?search_pipeline=} runs the search through that search pipeline.
 */
public class RestSearchAction extends BaseRestHandler {
  private final SearchPipelineService pipelines;

  public RestSearchAction(SearchPipelineService pipelines) {
    this.pipelines = pipelines;
  }

  @Override
  public List<Route> routes() {
    return List.of(
        new Route(RestRequest.Method.GET, "/{index}/_search"),
        new Route(RestRequest.Method.POST, "/{index}/_search"));
  }

  @Override
  public String getName() {
    return "search_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client)
      throws IOException {
    SearchRequest search = new SearchRequest(Strings.splitStringByCommaToArray(
        request.param("index")));
    search.indicesOptions(IndicesOptions.fromRequest(request, IndicesOptions.strictExpandOpen()));
    if (request.hasContentOrSourceParam()) {
      try (XContentParser parser = request.contentOrSourceParamParser()) {
        search.source(SearchSourceBuilder.fromXContent(parser));
      }
    }
    request.param("typed_keys"); // read when the aggregations render
    String id = request.param("search_pipeline");
    if (id == null) {
      return channel -> client.search(search, new RestToXContentListener<>(channel));
    }
    SearchPipelineService.Pipeline pipeline = pipelines.pipeline(id);
    return channel -> {
      SearchRequest processed = pipeline.processRequest(search);
      RestToXContentListener<SearchResponse> listener = new RestToXContentListener<>(channel);
      client.search(processed, ActionListener.wrap(
          response -> listener.onResponse(pipeline.processResponse(processed, response)),
          listener::onFailure));
    };
  }
}
