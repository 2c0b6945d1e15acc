/*
 * Serves a cheapest-route query between two nodes from one shard copy. The request is resolved to
 * a concrete index and a random active copy is chosen. On that copy, the mapping must hold a
 * graph_edge field and an integral weight field with doc values; the router for the searcher's
 * reader then comes from the index's graph cache. A fresh searcher on the router finds the route,
 * and its result is copied into a RouteResponse.
 */
package io.obronor.geo.routing;

import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.single.shard.TransportSingleShardAction;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.routing.ShardsIterator;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.geo.routing.RouteRequest;
import io.skylite.core.geo.routing.RouteResponse;
import io.skylite.core.index.cache.graph.IndexGraphCache;
import io.skylite.core.index.engine.Engine;
import io.skylite.core.index.shard.ShardId;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;
import io.skylite.graph.GraphEdgeField;
import io.skylite.graph.cch.CchRouter;

import java.io.IOException;
import java.util.List;

import org.opensearch.index.IndexService;
import org.opensearch.index.shard.IndexShard;
import org.opensearch.indices.IndicesService;

/**
 * Transport action for the network-routing query.
 * <p>
 * Resolves the named directed graph from the shard's per-reader
 * {@link IndexGraphCache} and searches it for the cheapest route between two nodes.
 */
public class TransportRouteAction extends TransportSingleShardAction<RouteRequest, RouteResponse> {

    /**
     * Used to find the IndexService and IndexShard on the node that serves the chosen copy.
     */
    private final IndicesService indicesService;

    @Inject
    public TransportRouteAction(
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            IndicesService indicesService,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver
    ) {
        // Registered as a data read on the "search" executor, with RouteRequest::new as the
        // request reader.
        super(
                "indices:data/read/route",
                threadPool,
                clusterService,
                transportService,
                actionFilters,
                indexNameExpressionResolver,
                RouteRequest::new,
                "search"
        );
        this.indicesService = indicesService;
    }

    @Override
    protected boolean resolveIndex(RouteRequest request) {
        // Returning true makes the base class resolve the index expression to a concrete index
        // before choosing shards.
        return true;
    }

    @Override
    protected ShardsIterator shards(ClusterState state, InternalRequest request) {
        // Any active copy can answer at random, and each copy uses the cache on its own node.
        return state.routingTable().index(request.concreteIndex()).randomAllActiveShardsIt();
    }

    @Override
    protected Writeable.Reader<RouteResponse> getResponseReader() {
        return RouteResponse::new;
    }

    @Override
    protected RouteResponse shardOperation(RouteRequest request, ShardId shardId) throws IOException {
        IndexService indexService = indicesService.indexServiceSafe(shardId.getIndex());
        IndexShard shard = indexService.getShard(shardId.id());

        // Hold a searcher so the reader stays open for the duration of the query.
        try (Engine.Searcher searcher = shard.acquireSearcher("route")) {
            // The field checks match those of the build and reachable actions; the first failure
            // throws an IllegalArgumentException naming the field.
            MappedFieldType fieldType = indexService.mapperService().fieldType(request.graphField());
            if (fieldType == null) {
                throw new IllegalArgumentException("no field [" + request.graphField() + "] in [" + shardId.getIndexName() + "]");
            }
            if ("graph_edge".equals(fieldType.typeName()) == false) {
                throw new IllegalArgumentException(
                        "[" + request.graphField() + "] is [" + fieldType.typeName() + "], not a [graph_edge] field describing a network"
                );
            }

            MappedFieldType weightType = indexService.mapperService().fieldType(request.weightField());
            if (weightType == null) {
                throw new IllegalArgumentException(
                        "no field [" + request.weightField() + "] in [" + shardId.getIndexName() + "] to take edge costs from"
                );
            }
            if (weightType.hasDocValues() == false) {
                throw new IllegalArgumentException(
                        "[" + request.weightField() + "] has no doc values, so edge costs cannot be read from it"
                );
            }
            if (GraphEdgeField.isIntegral(weightType.typeName()) == false) {
                throw new IllegalArgumentException(
                        "[" + request.weightField() + "] is [" + weightType.typeName() + "]; "
                                + "edge costs must be an integral type " + GraphEdgeField.INTEGRAL_TYPES
                );
            }

            IndexGraphCache cache = indexService.graphCache();
            // The router is keyed to the held reader and the two field names, so the search runs
            // against the graph as that reader sees it.
            CchRouter router = cache.routerForRequest(
                    searcher.getIndexReader(),
                    request.graphField(),
                    request.weightField()
            );

            // A new searcher is taken from the shared router for each request.
            CchRouter.Route route = router.newSearcher().findRoute(request.from(), request.to());
            if (route.found() == false) {
                // When no route exists the response has found=false, a cost of 0 and an empty node
                // list, so callers must check found rather than the cost.
                return new RouteResponse(false, 0L, List.of());
            }
            // When a route is found, the response carries its total cost and the node ids along
            // the route, copied from the search result.
            return new RouteResponse(true, route.cost(), route.nodes());
        }
    }
}
