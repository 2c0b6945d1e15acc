/*
 * In this stub, doExecute throws block exceptions rather than passing them to the listener. It
 * runs each node's shards on the named thread pool executor, under a child task it registers,
 * without sending any node request. The listener gets newResponse once the last node finishes. An
 * exception thrown by onNode marks every shard of that node failed. Shards with no current node
 * are skipped, yet they still count in the total.
 */
package io.obronor.action.support.broadcast.node;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.DefaultShardOperationFailedException;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.action.support.broadcast.BroadcastRequest;
import io.skylite.core.action.support.broadcast.BroadcastResponse;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.routing.ShardsIterator;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.tasks.CancellableTask;
import io.skylite.core.tasks.Task;
import io.skylite.core.tasks.TaskManager;
import io.skylite.core.transport.TransportService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host's base of broadcast actions run node by node: it resolves the indices,
 * groups their shards by node, runs one node request per node on the executor, where each shard's
 * {@link #shardOperation(BroadcastRequest, ShardRouting, Task)} runs under the node's child task,
 * and answers {@link #newResponse} with the shard results and failures.
 */
public abstract class TransportBroadcastByNodeAction<
        Request extends BroadcastRequest<Request>,
        Response extends BroadcastResponse,
        ShardOperationResult extends Writeable>
    extends TransportAction<Request, Response> {
  protected final ClusterService clusterService;
  protected final TransportService transportService;
  protected final IndexNameExpressionResolver indexNameExpressionResolver;
  private final String executor;

  protected TransportBroadcastByNodeAction(
      String actionName, ClusterService clusterService, TransportService transportService,
      ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
      Writeable.Reader<Request> request, String executor) {
    super(actionName, request);
    this.clusterService = clusterService;
    this.transportService = transportService;
    this.indexNameExpressionResolver = indexNameExpressionResolver;
    this.executor = executor;
  }

  protected abstract ShardOperationResult readShardResult(StreamInput in) throws IOException;

  protected abstract Response newResponse(
      Request request, int totalShards, int successfulShards, int failedShards,
      List<ShardOperationResult> results, List<DefaultShardOperationFailedException> shardFailures,
      ClusterState clusterState);

  protected abstract Request readRequestFrom(StreamInput in) throws IOException;

  protected abstract ShardOperationResult shardOperation(Request request, ShardRouting shardRouting)
      throws IOException;

  protected ShardOperationResult shardOperation(
      Request request, ShardRouting shardRouting, Task task) throws IOException {
    return shardOperation(request, shardRouting);
  }

  protected abstract ShardsIterator shards(
      ClusterState clusterState, Request request, String[] concreteIndices);

  protected abstract ClusterBlockException checkGlobalBlock(ClusterState state, Request request);

  protected abstract ClusterBlockException checkRequestBlock(
      ClusterState state, Request request, String[] concreteIndices);

  protected boolean isChildTaskCancellable() {
    return false;
  }

  @Override
  protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
    ClusterState state = clusterService.state();
    ClusterBlockException block = checkGlobalBlock(state, request);
    if (block != null) {
      throw block;
    }
    String[] concreteIndices = indexNameExpressionResolver.concreteIndexNames(
        state, request.indicesOptions(), request.indices());
    block = checkRequestBlock(state, request, concreteIndices);
    if (block != null) {
      throw block;
    }
    ShardsIterator shards = shards(state, request, concreteIndices);
    Map<String, List<ShardRouting>> byNode = new LinkedHashMap<>();
    for (ShardRouting shard : shards) {
      if (shard.currentNodeId() != null) {
        byNode.computeIfAbsent(shard.currentNodeId(), n -> new ArrayList<>()).add(shard);
      }
    }
    List<ShardOperationResult> results = Collections.synchronizedList(new ArrayList<>());
    List<DefaultShardOperationFailedException> failures =
        Collections.synchronizedList(new ArrayList<>());
    Runnable finish = () -> listener.onResponse(newResponse(request, shards.size(),
        results.size(), failures.size(), results, failures, state));
    // With no assigned shards, the response is sent at once on the calling thread.
    if (byNode.isEmpty()) {
      finish.run();
      return;
    }
    AtomicInteger pending = new AtomicInteger(byNode.size());
    for (List<ShardRouting> nodeShards : byNode.values()) {
      transportService.getThreadPool().executor(executor).execute(() -> {
        try {
          onNode(task, request, nodeShards, results, failures);
        } catch (Exception e) {
          for (ShardRouting shard : nodeShards) {
            failures.add(failure(shard, e));
          }
        }
        if (pending.decrementAndGet() == 0) {
          try {
            finish.run();
          } catch (Exception e) {
            listener.onFailure(e);
          }
        }
      });
    }
  }

  private void onNode(
      Task parent, Request request, List<ShardRouting> shards, List<ShardOperationResult> results,
      List<DefaultShardOperationFailedException> failures) {
    TaskManager tasks = transportService.getTaskManager();
    String action = actionName + "[n]";
    Task task = tasks.register(isChildTaskCancellable()
        ? new CancellableTask(tasks.newTaskId(), "transport", action, "", tasks.taskId(parent),
            Map.of()) {
          @Override
          public boolean shouldCancelChildrenOnCancellation() {
            return false;
          }
        }
        : new Task(tasks.newTaskId(), "transport", action, "", tasks.taskId(parent), Map.of()));
    try {
      for (ShardRouting shard : shards) {
        try {
          results.add(transportService.registry()
              .copy(shardOperation(request, shard, task), this::readShardResult));
        } catch (Exception e) {
          failures.add(failure(shard, e));
        }
      }
    } finally {
      tasks.unregister(task);
    }
  }

  private static DefaultShardOperationFailedException failure(ShardRouting shard, Exception e) {
    return new DefaultShardOperationFailedException(
        shard.shardId().getIndexName(), shard.shardId().id(), e);
  }
}
