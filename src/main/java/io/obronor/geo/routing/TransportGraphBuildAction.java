/*
 * Prepares each shard's routing hierarchy in advance and reports what was built. The broadcast
 * base class fans the request out by node; on each node, shardOperation checks the graph and
 * weight mappings and then either finds a router already in the index's graph cache or builds one
 * through the cache. Each shard's outcome becomes a ShardResult that is serialized back to the
 * coordinating node. newResponse then folds those results into one GraphBuildResponse. A
 * cancellable per-node task is turned into a cancellation poll that the build checks, so
 * abandoning the request can stop a long build.
 */
package io.obronor.geo.routing;

import io.obronor.action.support.broadcast.node.TransportBroadcastByNodeAction;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.DefaultShardOperationFailedException;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.routing.ShardsIterator;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.index.cache.graph.IndexGraphCache;
import io.skylite.core.index.engine.Engine;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.tasks.CancellableTask;
import io.skylite.core.tasks.Task;
import io.skylite.core.tasks.TaskCancelledException;
import io.skylite.core.transport.TransportService;
import io.skylite.graph.GraphEdgeField;
import io.skylite.graph.cch.CchCancellation;
import io.skylite.graph.cch.CchRouter;

import java.io.IOException;
import java.util.List;

import org.opensearch.index.IndexService;
import org.opensearch.index.shard.IndexShard;
import org.opensearch.indices.IndicesService;

/**
 * Transport action that builds a shard's graph hierarchy ahead of the first query.
 * <p>
 * Without it, the first routing query against a shard builds that shard's hierarchy
 * inside the query, so that request absorbs the full build. Running it here moves
 * that cost to an explicit, reportable operation.
 *
 * <p>Extends {@link TransportBroadcastByNodeAction}: the shards of the index are
 * enumerated from the routing table, and each node contributes only its own
 * shards' results.
 */
public class TransportGraphBuildAction
        extends TransportBroadcastByNodeAction<GraphBuildRequest, GraphBuildResponse, TransportGraphBuildAction.ShardResult> {

    /**
     * Used on the executing node to look up the IndexService and IndexShard for each shard routing
     * it is given.
     */
    private final IndicesService indicesService;

    /**
     * Dependencies are injected; only indicesService is kept here, and the rest are handed to the
     * broadcast base class.
     */
    @Inject
    public TransportGraphBuildAction(
            ClusterService clusterService,
            TransportService transportService,
            IndicesService indicesService,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver
    ) {
        // Registers the action name, gives the reader used to deserialize the request on each
        // node, and names "management" as the executor that runs the shard work.
        super(
                "indices:admin/graph/build",
                clusterService,
                transportService,
                actionFilters,
                indexNameExpressionResolver,
                GraphBuildRequest::new,
                "management"
        );
        this.indicesService = indicesService;
    }

    /**
     * Returning true makes the per-node child tasks cancellable, which is what lets shardOperation
     * receive a CancellableTask that cancellationOf can poll.
     */
    @Override
    protected boolean isChildTaskCancellable() {
        // A build can take long; let the task be cancelled so abandoning the
        // request stops the work.
        return true;
    }

    @Override
    protected ShardResult readShardResult(final StreamInput in) throws IOException {
        // Must read the fields in the same order that ShardResult.writeTo writes them.
        return new ShardResult(in);
    }

    @Override
    protected GraphBuildResponse newResponse(
            GraphBuildRequest request,
            int totalShards,
            int successfulShards,
            int failedShards,
            List<ShardResult> responses,
            List<DefaultShardOperationFailedException> shardFailures,
            ClusterState clusterState
    ) {
        // Size and timing figures take the largest value over all shard results rather than a sum.
        // For example, shards that report 120 and 80 nodes give 120, and builds of 40 ms and 900
        // ms give 900.
        int nodes = 0;
        int edgeDocuments = 0;
        int graphEdges = 0;
        int hierarchyEdges = 0;
        long tookInMillis = 0;
        int built = 0;
        int alreadyBuilt = 0;

        // Only successful shards supply a ShardResult, so failed shards add to neither built nor
        // alreadyBuilt.
        for (final ShardResult shard : responses) {
            nodes = Math.max(nodes, shard.nodes());
            edgeDocuments = Math.max(edgeDocuments, shard.edgeDocuments());
            graphEdges = Math.max(graphEdges, shard.graphEdges());
            hierarchyEdges = Math.max(hierarchyEdges, shard.hierarchyEdges());
            tookInMillis = Math.max(tookInMillis, shard.tookInMillis());
            // Each result is counted exactly once, so built plus alreadyBuilt always equals the
            // number of successful results.
            if (shard.alreadyBuilt()) {
                alreadyBuilt++;
            } else {
                built++;
            }
        }

        return new GraphBuildResponse(
                totalShards,
                successfulShards,
                failedShards,
                shardFailures,
                nodes,
                edgeDocuments,
                graphEdges,
                hierarchyEdges,
                tookInMillis,
                built,
                alreadyBuilt
        );
    }

    @Override
    protected GraphBuildRequest readRequestFrom(final StreamInput in) throws IOException {
        return new GraphBuildRequest(in);
    }

    @Override
    protected ShardsIterator shards(ClusterState clusterState, GraphBuildRequest request, String[] concreteIndices) {
        // Lists every shard copy in the routing table for the resolved indices; the base class
        // groups them by node, and each node builds its own copies.
        return clusterState.routingTable().allShards(concreteIndices);
    }

    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, GraphBuildRequest request) {
        // A cluster-wide block at METADATA_READ level rejects the request before any node is
        // contacted.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }

    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, GraphBuildRequest request, String[] concreteIndices) {
        // The same check applied per index, so any blocked target index rejects the whole request.
        return state.blocks().indicesBlockedException(ClusterBlockLevel.METADATA_READ, concreteIndices);
    }

    @Override
    protected ShardResult shardOperation(GraphBuildRequest request, ShardRouting shardRouting) throws IOException {
        // The path without a task passes null, which cancellationOf maps to CchCancellation.NONE,
        // so that build cannot be cancelled.
        return shardOperation(request, shardRouting, null);
    }

    @Override
    protected ShardResult shardOperation(GraphBuildRequest request, ShardRouting shardRouting, Task task) throws IOException {
        IndexService indexService = indicesService.indexServiceSafe(shardRouting.shardId().getIndex());
        // The shard number is taken from the routing entry, so the operation runs against this
        // node's local copy.
        IndexShard shard = indexService.getShard(shardRouting.shardId().id());

        // The searcher pins one reader for the lookup, the build and numDocs; validation sits
        // inside the try so the searcher is released even when a field check throws.
        try (Engine.Searcher searcher = shard.acquireSearcher("graph-build")) {
            validateFields(indexService, request, shardRouting);

            IndexGraphCache cache = indexService.graphCache();
            // numDocs counts the reader's live documents; this is reported as edgeDocuments on
            // both the cached path and the build path.
            int edgeDocuments = searcher.getIndexReader().numDocs();

            // A router already in the cache is reported as already built rather than rebuilt.
            CchRouter existing = cache.routerIfPresent(searcher.getIndexReader(), request.graphField(), request.weightField());
            // A cached router reports zero build time and alreadyBuilt=true, so it is counted
            // under alreadyBuilt in newResponse.
            if (existing != null) {
                return describe(existing, edgeDocuments, 0L, true);
            }

            // Only the routerFor call is timed; validation and the cache lookup above are not
            // included.
            long start = System.nanoTime();
            CchRouter router = cache.routerFor(
                    searcher.getIndexReader(),
                    request.graphField(),
                    request.weightField(),
                    cancellationOf(task)
            );
            // Integer division truncates, so 2,499,999 ns is reported as 2 ms and any build under
            // 1 ms is reported as 0.
            long tookInMillis = (System.nanoTime() - start) / 1_000_000L;
            return describe(router, edgeDocuments, tookInMillis, false);
        }
    }

    /**
     * Converts the cluster {@link Task} into a {@link CchCancellation} poll. A plain
     * {@link Task} cannot be cancelled, so only a {@link CancellableTask} carries the flag.
     */
    private static CchCancellation cancellationOf(final Task task) {
        // The returned poll throws TaskCancelledException once the task is cancelled; the
        // exception propagates out of routerFor and fails this shard's operation.
        if (task instanceof CancellableTask cancellable) {
            return () -> {
                if (cancellable.isCancelled()) {
                    throw new TaskCancelledException("graph build cancelled: " + cancellable.getReasonCancelled());
                }
            };
        }
        // Any other task type, including null, gets the poll that never cancels.
        return CchCancellation.NONE;
    }

    /**
     * nodes is the hierarchy's node count, graphEdges is the edge count of the underlying graph,
     * and hierarchyEdges is the hierarchy's own edge count.
     */
    private static ShardResult describe(CchRouter router, int edgeDocuments, long tookInMillis, boolean alreadyBuilt) {
        return new ShardResult(
                router.hierarchy().nodeCount(),
                edgeDocuments,
                router.hierarchy().graph().edgeCount(),
                router.hierarchy().edgeCount(),
                tookInMillis,
                alreadyBuilt
        );
    }

    /**
     * The checks run in order and the first failure throws an IllegalArgumentException naming the
     * field. For example, a weight field mapped as a floating type passes the first two weight
     * checks and fails at isIntegral.
     */
    private static void validateFields(IndexService indexService, GraphBuildRequest request, ShardRouting shardRouting) {
        String indexName = shardRouting.shardId().getIndexName();

        // Field types come from this node's mapper service for the index, so the checks use the
        // mapping as this node sees it.
        MappedFieldType fieldType = indexService.mapperService().fieldType(request.graphField());
        if (fieldType == null) {
            throw new IllegalArgumentException("no field [" + request.graphField() + "] in [" + indexName + "]");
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
                    "no field [" + request.weightField() + "] in [" + indexName + "] to take edge costs from"
            );
        }
        // Edge costs are read from doc values, so a field that is indexed but has no doc values
        // cannot supply costs.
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
    }

    /**
     * One shard's build outcome. A {@link Writeable} record, read back by
     * {@link #readShardResult}.
     */
    public record ShardResult(
            int nodes,
            int edgeDocuments,
            int graphEdges,
            int hierarchyEdges,
            long tookInMillis,
            boolean alreadyBuilt
    ) implements Writeable {

        /**
         * Reads the fields back in the exact order that writeTo writes them; the counts use
         * variable-length ints and the time uses a variable-length long.
         */
        public ShardResult(final StreamInput in) throws IOException {
            this(
                    in.readVInt(),
                    in.readVInt(),
                    in.readVInt(),
                    in.readVInt(),
                    in.readVLong(),
                    in.readBoolean()
            );
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            // The write order here and the read order in the stream constructor must change
            // together, or the coordinating node will misread shard results.
            out.writeVInt(nodes);
            out.writeVInt(edgeDocuments);
            out.writeVInt(graphEdges);
            out.writeVInt(hierarchyEdges);
            out.writeVLong(tookInMillis);
            out.writeBoolean(alreadyBuilt);
        }
    }
}
