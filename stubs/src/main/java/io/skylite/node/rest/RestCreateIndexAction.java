/*
 * Unlike OpenSearch, which also accepts settings and aliases in the body, this stub rejects any
 * top-level key other than mappings and any mappings key other than properties.
 */
package io.skylite.node.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentHelper;
import java.util.List;
import java.util.Map;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/** The stand-in's {@code PUT /{index}}: creates an index, with {@code {"mappings":{"properties":…}}}. */
public class RestCreateIndexAction extends BaseRestHandler {
  @Override
  public List<Route> routes() {
    return List.of(new Route(RestRequest.Method.PUT, "/{index}"));
  }

  @Override
  public String getName() {
    return "create_index_action";
  }

  @Override
  @SuppressWarnings("unchecked")
  protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
    String index = request.param("index");
    Map<String, Object> body = request.hasContent()
        ? XContentHelper.convertToMap(request.content(), true, null).v2() : Map.of();
    Object mappings = body.getOrDefault("mappings", Map.of());
    if (body.size() > (body.containsKey("mappings") ? 1 : 0)
        || !(mappings instanceof Map<?, ?> m)
        || m.size() > (m.containsKey("properties") ? 1 : 0)) {
      throw new IllegalArgumentException(
          "an index is created with {\"mappings\":{\"properties\":{...}}} alone");
    }
    Map<String, Object> properties = m.get("properties") == null ? Map.of()
        : (Map<String, Object>) m.get("properties");
    return channel -> {
      client.indicesService().createIndex(index, properties);
      channel.sendResponse(new BytesRestResponse(RestStatus.OK, channel.newBuilder()
          .startObject().field("acknowledged", true).field("shards_acknowledged", true)
          .field("index", index).endObject()));
    };
  }
}
