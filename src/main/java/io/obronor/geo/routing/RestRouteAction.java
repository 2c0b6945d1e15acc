/*
 * Builds a RouteRequest for GET or POST /{index}/_route, first from an optional JSON body and then
 * from query parameters, and executes the core RouteAction through the node client. The static
 * parser accepts four body keys. Query parameters are applied after parsing, so they win over the
 * body.
 */
package io.obronor.geo.routing;

import io.skylite.core.ParseField;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.geo.routing.RouteAction;
import io.skylite.core.geo.routing.RouteRequest;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * REST endpoint: {@code POST|GET /{index}/_route} with a JSON body or query
 * parameters of {@code field}, {@code weight_field}, {@code from} and {@code to}
 */
public class RestRouteAction extends BaseRestHandler {

    private static final ParseField FIELD = new ParseField("field");
    private static final ParseField WEIGHT_FIELD = new ParseField("weight_field");
    private static final ParseField FROM = new ParseField("from");
    private static final ParseField TO = new ParseField("to");

    /**
     * prepareRequest does not use this supplier, because it parses into an existing request that
     * already carries the index.
     */
    private static final ObjectParser<RouteRequest, Void> PARSER = new ObjectParser<>("route", RouteRequest::new);

    static {
        PARSER.declareString(RouteRequest::graphField, FIELD);
        PARSER.declareString(RouteRequest::weightField, WEIGHT_FIELD);
        PARSER.declareLong(RouteRequest::from, FROM);
        PARSER.declareLong(RouteRequest::to, TO);
    }

    @Override
    public List<RestHandler.Route> routes() {
       return List.of(
           new RestHandler.Route(RestRequest.Method.POST, "/{index}/_route"),
           new RestHandler.Route(RestRequest.Method.GET, "/{index}/_route")
       );
    }

    @Override
    public String getName() {
        return "route_action";
    }

    @Override
    protected BaseRestHandler.RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        RouteRequest routeRequest = new RouteRequest(request.param("index"));

        // The body is optional: with neither a body nor a source parameter, every value must come
        // from the query string. Try-with-resources closes the parser even when parsing fails.
        if (request.hasContentOrSourceParam()) {
            try (XContentParser parser = request.contentOrSourceParamParser()) {
                PARSER.parse(parser, routeRequest, null);
            }
        }

        // Optional query parameters override the body
        if (request.hasParam(FIELD.getPreferredName())) {
            routeRequest.graphField(request.param(FIELD.getPreferredName()));
        }
        if (request.hasParam(WEIGHT_FIELD.getPreferredName())) {
            routeRequest.weightField(request.param(WEIGHT_FIELD.getPreferredName()));
        }
        // Numeric parameters go through Long.parseLong, so "?from=abc" fails with a
        // NumberFormatException before reaching the route action; with a body of {"from":5} and
        // "?from=9", from ends up as 9.
        if (request.hasParam(FROM.getPreferredName())) {
            routeRequest.from(Long.parseLong(request.param(FROM.getPreferredName())));
        }
        if (request.hasParam(TO.getPreferredName())) {
            routeRequest.to(Long.parseLong(request.param(TO.getPreferredName())));
        }

        return channel -> client.execute(RouteAction.INSTANCE, routeRequest, new RestToXContentListener<>(channel));
    }

}
