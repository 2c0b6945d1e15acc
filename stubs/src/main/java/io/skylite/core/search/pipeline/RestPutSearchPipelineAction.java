package io.skylite.core.search.pipeline;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/** Stand-in for the host's {@code PUT /_search/pipeline/{id}}. */
public class RestPutSearchPipelineAction extends BaseRestHandler {
  private final SearchPipelineService pipelines;

  public RestPutSearchPipelineAction(SearchPipelineService pipelines) {
    this.pipelines = pipelines;
  }

  @Override
  public List<Route> routes() {
    return List.of(new Route(RestRequest.Method.PUT, "/_search/pipeline/{id}"));
  }

  @Override
  public String getName() {
    return "search_put_pipeline_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client)
      throws IOException {
    Map<String, Object> body;
    try (XContentParser parser = request.contentOrSourceParamParser()) {
      body = parser.map();
    }
    pipelines.putPipeline(request.param("id"), body);
    return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK,
        channel.newBuilder().startObject().field("acknowledged", true).endObject()));
  }
}
