/*
 * Reports the graph router cache counters for one index. The request is resolved to a concrete
 * index and served by a randomly chosen active shard copy. The figures come from that node's
 * index-level graph cache, read without creating one.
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
import io.skylite.core.index.shard.ShardId;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;

import org.opensearch.index.IndexService;
import org.opensearch.indices.IndicesService;

/**
 * Transport action that reports the graph router cache state of one index in one
 * pass, scoped to the cache that was asked about.
 */
public class TransportGraphStatsAction extends TransportSingleShardAction<GraphStatsRequest, GraphStatsResponse> {

    /**
     * Used to reach the IndexService for the index on the node that serves the chosen copy.
     */
    private final IndicesService indicesService;

    @Inject
    public TransportGraphStatsAction(
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            IndicesService indicesService,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver
    ) {
        super(
                "indices:monitor/graph/stats",
                threadPool,
                clusterService,
                transportService,
                actionFilters,
                indexNameExpressionResolver,
                GraphStatsRequest::new,
                "management"
        );
        this.indicesService = indicesService;
    }

    @Override
    protected boolean resolveIndex(GraphStatsRequest request) {
        return true;
    }

    @Override
    protected ShardsIterator shards(ClusterState state, InternalRequest request) {
        // Only one randomly chosen copy answers, so the counters describe the cache on that copy's
        // node; repeated calls may land on different nodes.
        return state.routingTable().index(request.concreteIndex()).randomAllActiveShardsIt();
    }

    @Override
    protected Writeable.Reader<GraphStatsResponse> getResponseReader() {
        return GraphStatsResponse::new;
    }

    @Override
    protected GraphStatsResponse shardOperation(GraphStatsRequest request, ShardId shardId) throws IOException {
        IndexService indexService = indicesService.indexServiceSafe(shardId.getIndex());
        // The OrNull variant is used so that a stats call does not itself create a cache; a
        // missing cache reports every counter as zero.
        IndexGraphCache cache = indexService.graphCacheOrNull();
        if (cache == null) {
            // The index has no graph cache yet.
            return new GraphStatsResponse(0L, 0, 0L, 0L, 0L, 0L);
        }
        // The argument order must match the GraphStatsResponse constructor: scratch bytes, router
        // count, builds, hits, hierarchy builds, customizations.
        return new GraphStatsResponse(
                cache.scratchSizeInBytes(),
                cache.size(),
                cache.buildCount(),
                cache.hitCount(),
                cache.hierarchyBuildCount(),
                cache.customizationCount()
        );
    }
}
