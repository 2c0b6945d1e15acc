package io.skylite.core.ingest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/**
 * Stand-in for the host's {@code PUT /_ingest/pipeline/{id}} and {@code PUT /_search/pipeline/{id}}:
 * the body goes to the pipeline service of the path.
 */
public class RestPutPipelineAction extends BaseRestHandler {
  private final String path;
  private final BiConsumer<String, Map<String, Object>> pipelines;

  public RestPutPipelineAction(String path, BiConsumer<String, Map<String, Object>> pipelines) {
    this.path = path;
    this.pipelines = pipelines;
  }

  @Override
  public List<Route> routes() {
    return List.of(new Route(RestRequest.Method.PUT, path));
  }

  @Override
  public String getName() {
    return "put_pipeline_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client)
      throws IOException {
    Map<String, Object> body;
    try (XContentParser parser = request.contentOrSourceParamParser()) {
      body = parser.map();
    }
    // The body goes straight to the consumer and the reply is always acknowledged, whereas
    // OpenSearch sends a put-pipeline request through the client.
    pipelines.accept(request.param("id"), body);
    return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK,
        channel.newBuilder().startObject().field("acknowledged", true).endObject()));
  }
}
