/*
 * Turns a POST on /{index}/_graph/build into a GraphBuildRequest, runs it through the node client
 * and answers with the response as JSON.
 */
package io.obronor.geo.routing;

import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.Strings;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * REST endpoint: {@code POST /{index}/_graph/build?field=<graph_edge-field>&weight_field=<cost-field>}.
 */
public class RestGraphBuildAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/{index}/_graph/build"));
    }

    @Override
    public String getName() {
        return "graph_build_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The index path value may list several comma-separated indices; for example, roads,rails
        // becomes two entries.
        GraphBuildRequest buildRequest = new GraphBuildRequest(Strings.splitStringByCommaToArray(request.param("index")));
        // A missing field or weight_field parameter leaves a null, which the request's validate
        // rejects before any shard runs.
        buildRequest.graphField(request.param("field"));
        buildRequest.weightField(request.param("weight_field"));
        // Index options such as wildcard expansion come from the query string, falling back to the
        // request's defaults.
        buildRequest.indicesOptions(IndicesOptions.fromRequest(request, buildRequest.indicesOptions()));

        return channel -> client.execute(GraphBuildAction.INSTANCE, buildRequest, new RestToXContentListener<>(channel));
    }

}
