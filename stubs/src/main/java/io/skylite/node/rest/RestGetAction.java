/*
 * Unlike OpenSearch, whose found response also carries _seq_no and _primary_term, this stub
 * returns only _index, _id, _version, found and _source.
 */
package io.skylite.node.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.index.Index;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentHelper;
import java.util.List;
import org.opensearch.index.IndexService;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/** The stand-in's {@code GET /{index}/_doc/{id}}: one document's source, or 404. */
public class RestGetAction extends BaseRestHandler {
  @Override
  public List<Route> routes() {
    return List.of(new Route(RestRequest.Method.GET, "/{index}/_doc/{id}"));
  }

  @Override
  public String getName() {
    return "document_get_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
    String index = request.param("index");
    String id = request.param("id");
    return channel -> {
      IndexService service = client.indicesService().indexServiceSafe(new Index(index));
      BytesReference source = service.getSource(id);
      XContentBuilder b = channel.newBuilder().startObject().field("_index", index)
          .field("_id", id);
      if (source != null) {
        b.field("_version", service.getShard(0).version(id)).field("found", true)
            .field("_source", XContentHelper.convertToMap(source, true, null).v2());
      } else {
        b.field("found", false);
      }
      channel.sendResponse(new BytesRestResponse(
          source != null ? RestStatus.OK : RestStatus.NOT_FOUND, b.endObject()));
    };
  }
}
