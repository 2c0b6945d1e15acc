/*
 * Answers a one-shard query for every node reachable from one source within a cost budget. The
 * request is resolved to a concrete index and served by a randomly chosen active shard copy, whose
 * local mapping is checked for a graph_edge field and an integral weight field with doc values. A
 * router is taken from the index's graph cache for the searcher's reader, and a search from the
 * source gives a cost per node ordinal. Costs are filtered against the unreachable threshold and
 * the request's max, and the remaining ordinals are turned into node ids.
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
import io.skylite.core.index.cache.graph.IndexGraphCache;
import io.skylite.core.index.engine.Engine;
import io.skylite.core.index.shard.ShardId;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;
import io.skylite.graph.GraphEdgeField;
import io.skylite.graph.cch.CchRouter;

import java.io.IOException;

import org.opensearch.index.IndexService;
import org.opensearch.index.shard.IndexShard;
import org.opensearch.indices.IndicesService;

/**
 * Transport action that returns the cost from a single source to every node it
 * can reach within a cost budget.
 */
public class TransportGraphReachableAction extends TransportSingleShardAction<GraphReachableRequest, GraphReachableResponse> {

    /**
     * Used to find the IndexService and IndexShard on the node that serves the chosen copy.
     */
    private final IndicesService indicesService;

    @Inject
    public TransportGraphReachableAction(
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            IndicesService indicesService,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver
    ) {
        // Registered as a data read that runs on the "search" executor, with
        // GraphReachableRequest::new as the request reader.
        super(
                "indices:data/read/graph/reachable",
                threadPool,
                clusterService,
                transportService,
                actionFilters,
                indexNameExpressionResolver,
                GraphReachableRequest::new,
                "search"
        );
        this.indicesService = indicesService;
    }

    @Override
    protected boolean resolveIndex(GraphReachableRequest request) {
        // Returning true makes the base class resolve the request's index expression to a concrete
        // index before shards() is called.
        return true;
    }

    @Override
    protected ShardsIterator shards(ClusterState state, InternalRequest request) {
        // Any active copy, primary or replica, may answer; the copy is chosen at random, and the
        // base class can try another copy if one fails.
        return state.routingTable().index(request.concreteIndex()).randomAllActiveShardsIt();
    }

    @Override
    protected Writeable.Reader<GraphReachableResponse> getResponseReader() {
        return GraphReachableResponse::new;
    }

    @Override
    protected GraphReachableResponse shardOperation(GraphReachableRequest request, ShardId shardId) throws IOException {
        IndexService indexService = indicesService.indexServiceSafe(shardId.getIndex());
        IndexShard shard = indexService.getShard(shardId.id());

        // The searcher keeps the reader open while the router is looked up and searched.
        try (Engine.Searcher searcher = shard.acquireSearcher("graph-reachable")) {
            // These checks are the same ones the build action runs, so a field pair accepted there
            // is accepted here.
            MappedFieldType fieldType = indexService.mapperService().fieldType(request.graphField());
            if (fieldType == null) {
                throw new IllegalArgumentException("no field [" + request.graphField() + "] in [" + shardId.getIndexName() + "]");
            }
            if ("graph_edge".equals(fieldType.typeName()) == false) {
                throw new IllegalArgumentException(
                        "[" + request.graphField() + "] is [" + fieldType.typeName()
                                + "], not a [graph_edge] field describing a network"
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
                        "[" + request.weightField() + "] is [" + weightType.typeName()
                                + "]; edge costs must be an integral type " + GraphEdgeField.INTEGRAL_TYPES
                );
            }

            IndexGraphCache cache = indexService.graphCache();
            // The router is keyed to this searcher's reader and the two field names.
            CchRouter router = cache.routerForRequest(
                    searcher.getIndexReader(),
                    request.graphField(),
                    request.weightField()
            );

            // costs is indexed by node ordinal; an empty array returns two empty arrays at once.
            long[] costs = router.newSearcher().distancesFrom(request.source());
            if (costs.length == 0) {
                return new GraphReachableResponse(new long[0], new long[0]);
            }

            // The budget is applied to ordinals first, so only nodes within it are
            // mapped to node ids. Costs at or above 2305843009213693951 mark nodes
            // the source cannot reach.
            long max = request.max();
            // The first pass only counts matches, so both output arrays can be allocated at their
            // exact size.
            int within = 0;
            for (long cost : costs) {
                // A cost is kept only if it is below the unreachable threshold and no greater than
                // max. A max below zero keeps nothing, because every reachable cost must also fall
                // at or below it.
                if (cost < 2305843009213693951L && cost <= max) {
                    within++;
                }
            }

            long[] nodes = new long[within];
            long[] nodeCosts = new long[within];
            int at = 0;
            // The second pass repeats the same test, so at ends equal to within. For example, with
            // costs [0, 5, 12, unreachable] and max 10, the result holds the node ids of ordinals
            // 0 and 1 with costs [0, 5].
            for (int ordinal = 0; ordinal < costs.length; ordinal++) {
                if (costs[ordinal] < 2305843009213693951L && costs[ordinal] <= max) {
                    // Output follows ordinal order, not cost order; each ordinal is turned into
                    // its node id through the hierarchy's graph.
                    nodes[at] = router.hierarchy().graph().nodeId(ordinal);
                    nodeCosts[at] = costs[ordinal];
                    at++;
                }
            }
            return new GraphReachableResponse(nodes, nodeCosts);
        }
    }
}
