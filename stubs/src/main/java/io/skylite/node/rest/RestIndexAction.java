/*
 * OpenSearch creates a missing index on write by default, but this stub throws
 * IndexNotFoundException instead. Its _shards counts and _primary_term are also fixed, not taken
 * from real shard copies.
 */
package io.skylite.node.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.index.IndexNotFoundException;
import io.skylite.core.ingest.IngestService;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentHelper;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.opensearch.index.IndexService;
import org.opensearch.index.shard.IndexShard;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/**
 * The stand-in's {@code PUT|POST /{index}/_doc[/{id}]}: indexes a document into an existing index,
 * under the given id or a new one, after the ingest pipeline {@code ?pipeline=} when given. The
 * write is visible to the next search.
 */
public class RestIndexAction extends BaseRestHandler {
  private final IngestService ingest;

  public RestIndexAction(IngestService ingest) {
    this.ingest = ingest;
  }

  @Override
  public List<Route> routes() {
    return List.of(
        new Route(RestRequest.Method.PUT, "/{index}/_doc/{id}"),
        new Route(RestRequest.Method.POST, "/{index}/_doc/{id}"),
        new Route(RestRequest.Method.POST, "/{index}/_doc"));
  }

  @Override
  public String getName() {
    return "document_index_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
    String index = request.param("index");
    String id = request.param("id") != null ? request.param("id")
        : UUID.randomUUID().toString().replace("-", "");
    if (!request.hasContent()) {
      throw new IllegalArgumentException("a document needs a body");
    }
    Map<String, Object> source = XContentHelper.convertToMap(request.content(), true, null).v2();
    String pipeline = request.param("pipeline");
    return channel -> {
      IndexService service = client.indicesService().indexService(index);
      if (service == null) {
        throw new IndexNotFoundException(index);
      }
      IndexShard.IndexResult result =
          service.index(id, pipeline == null ? source : ingest.execute(pipeline, source));
      channel.sendResponse(new BytesRestResponse(
          result.created() ? RestStatus.CREATED : RestStatus.OK, channel.newBuilder()
              .startObject().field("_index", index).field("_id", id)
              .field("_version", result.version())
              .field("result", result.created() ? "created" : "updated")
              .startObject("_shards").field("total", 1).field("successful", 1).field("failed", 0)
              .endObject().field("_seq_no", result.seqNo()).field("_primary_term", 1)
              .endObject()));
    };
  }
}
