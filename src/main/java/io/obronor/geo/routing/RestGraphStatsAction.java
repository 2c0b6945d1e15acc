/*
 * Maps GET /{index}/_graph/stats to a GraphStatsRequest and renders the result as JSON.
 */
package io.obronor.geo.routing;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/** REST endpoint: {@code GET /{index}/_graph/stats}. */
public class RestGraphStatsAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.GET, "/{index}/_graph/stats"));
    }

    @Override
    public String getName() {
        return "graph_stats_action";
    }

    @Override
    protected BaseRestHandler.RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The index value is passed as one string with no comma splitting, unlike the build
        // endpoint.
        GraphStatsRequest statsRequest = new GraphStatsRequest(request.param("index"));
        // The returned lambda defers execution until the framework supplies the channel.
        return channel -> client.execute(GraphStatsAction.INSTANCE, statsRequest, new RestToXContentListener<>(channel));
    }
}
