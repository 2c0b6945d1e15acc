package io.skylite.core.ingest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/** Stand-in for the host's {@code PUT /_ingest/pipeline/{id}}. */
public class RestPutPipelineAction extends BaseRestHandler {
  private final IngestService ingest;

  public RestPutPipelineAction(IngestService ingest) {
    this.ingest = ingest;
  }

  @Override
  public List<Route> routes() {
    return List.of(new Route(RestRequest.Method.PUT, "/_ingest/pipeline/{id}"));
  }

  @Override
  public String getName() {
    return "ingest_put_pipeline_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client)
      throws IOException {
    Map<String, Object> body;
    try (XContentParser parser = request.contentOrSourceParamParser()) {
      body = parser.map();
    }
    ingest.putPipeline(request.param("id"), body);
    return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK,
        channel.newBuilder().startObject().field("acknowledged", true).endObject()));
  }
}
