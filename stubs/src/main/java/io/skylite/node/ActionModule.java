package io.skylite.node;

import io.skylite.common.action.ActionListener;
import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.tasks.Task;
import io.skylite.core.tasks.TaskId;
import io.skylite.core.tasks.TaskManager;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.opensearch.indices.IndicesService;

/**
 * Stand-in for the host's registry of transport actions by action name, and for the hop a client
 * request makes to them: validate, create the task, let the request and the response cross as
 * bytes, run the action. Each transport action is built through its {@link Inject} constructor
 * from the node's services, matched by type.
 */
public final class ActionModule {
  private final Map<String, TransportAction<?, ?>> actions = new HashMap<>();
  private final Map<Class<?>, Object> services = new HashMap<>();
  private final TaskManager taskManager;
  private final NamedWriteableRegistry registry;

  /** The node's services, over its indices and the registry of its named writeables. */
  ActionModule(NamedWriteableRegistry registry, IndicesService indicesService) {
    String nodeId = "node-0";
    this.taskManager = new TaskManager(nodeId);
    this.registry = registry;
    ThreadPool threadPool = new ThreadPool();
    Supplier<Collection<String>> indices = () -> indicesService
        .resolve(new String[0], IndicesOptions.lenientExpandOpen()).stream()
        .map(index -> index.index().getName()).toList();
    for (Object service : List.of(threadPool, taskManager, registry, indicesService,
        new TransportService(threadPool, taskManager, registry),
        new ClusterService(nodeId, indices), new IndexNameExpressionResolver(),
        new ActionFilters())) {
      services.put(service.getClass(), service);
    }
  }

  void register(ActionType<?> action, Class<? extends TransportAction<?, ?>> type) {
    Constructor<?> ctor = Arrays.stream(type.getConstructors())
        .filter(c -> c.isAnnotationPresent(Inject.class)).findFirst()
        .orElseThrow(() -> new IllegalStateException(type + " has no @Inject constructor"));
    Object[] args = new Object[ctor.getParameterCount()];
    for (int i = 0; i < args.length; i++) {
      args[i] = services.get(ctor.getParameterTypes()[i]);
      if (args[i] == null) {
        throw new IllegalStateException(
            "no service " + ctor.getParameterTypes()[i] + " for " + type);
      }
    }
    try {
      actions.put(action.name(), (TransportAction<?, ?>) ctor.newInstance(args));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot build " + type, e);
    }
  }

  /** Runs the action registered for the type, as the node's client does. */
  @SuppressWarnings("unchecked")
  public <Q extends ActionRequest, R extends ActionResponse> void execute(
      ActionType<R> action, Q request, ActionListener<R> listener) {
    ActionRequestValidationException invalid = request.validate();
    if (invalid != null) {
      listener.onFailure(invalid);
      return;
    }
    TransportAction<Q, R> transportAction = (TransportAction<Q, R>) actions.get(action.name());
    if (transportAction == null) {
      listener.onFailure(new IllegalStateException("no action [" + action.name() + "]"));
      return;
    }
    Task task = taskManager.register(request.createTask(
        taskManager.newTaskId(), "transport", action.name(), TaskId.EMPTY_TASK_ID, Map.of()));
    Q crossed;
    try {
      crossed = registry.copy(request, transportAction.requestReader());
    } catch (Exception e) {
      taskManager.unregister(task);
      listener.onFailure(e);
      return;
    }
    transportAction.execute(task, crossed, new ActionListener<>() {
      @Override
      public void onResponse(R response) {
        taskManager.unregister(task);
        R back;
        try {
          back = registry.copy(response, action.getResponseReader());
        } catch (Exception e) {
          listener.onFailure(e);
          return;
        }
        listener.onResponse(back);
      }

      @Override
      public void onFailure(Exception e) {
        taskManager.unregister(task);
        listener.onFailure(e);
      }
    });
  }
}
