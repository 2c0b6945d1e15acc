package io.skylite.core.action.support.single.shard;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.routing.ShardsIterator;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.index.shard.ShardId;
import io.skylite.core.tasks.Task;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;
import java.io.IOException;

/**
 * Stand-in for the host's base of actions answered by one shard copy: it resolves the request's
 * index, then runs {@link #shardOperation} on the executor for the first copy that succeeds.
 */
public abstract class TransportSingleShardAction<
        Request extends SingleShardRequest<Request>, Response extends ActionResponse>
    extends TransportAction<Request, Response> {
  protected final ThreadPool threadPool;
  protected final ClusterService clusterService;
  protected final TransportService transportService;
  protected final IndexNameExpressionResolver indexNameExpressionResolver;
  private final String executor;

  protected TransportSingleShardAction(
      String actionName, ThreadPool threadPool, ClusterService clusterService,
      TransportService transportService, ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver, Writeable.Reader<Request> request,
      String executor) {
    super(actionName, request);
    this.threadPool = threadPool;
    this.clusterService = clusterService;
    this.transportService = transportService;
    this.indexNameExpressionResolver = indexNameExpressionResolver;
    this.executor = executor;
  }

  protected abstract boolean resolveIndex(Request request);

  protected abstract ShardsIterator shards(ClusterState state, InternalRequest request);

  protected abstract Writeable.Reader<Response> getResponseReader();

  protected abstract Response shardOperation(Request request, ShardId shardId) throws IOException;

  @Override
  protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
    ClusterState state = clusterService.state();
    String index = resolveIndex(request)
        ? indexNameExpressionResolver.concreteSingleIndex(state, request.index())
        : request.index();
    ShardsIterator shards = shards(state, new InternalRequest(request, index));
    threadPool.executor(executor).execute(() -> {
      Exception failure = new IllegalStateException("no shard of [" + index + "] is available");
      for (ShardRouting shard : shards) {
        Response response;
        try {
          response = shardOperation(request, shard.shardId());
        } catch (Exception e) {
          failure = e;
          continue;
        }
        listener.onResponse(response);
        return;
      }
      listener.onFailure(failure);
    });
  }

  /** The request with the index it resolved to. */
  protected class InternalRequest {
    private final Request request;
    private final String concreteIndex;

    InternalRequest(Request request, String concreteIndex) {
      this.request = request;
      this.concreteIndex = concreteIndex;
    }

    public Request request() {
      return request;
    }

    public String concreteIndex() {
      return concreteIndex;
    }
  }
}
