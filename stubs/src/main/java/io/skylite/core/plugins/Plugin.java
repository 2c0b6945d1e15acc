package io.skylite.core.plugins;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.aggregations.AggregationSpec;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's plug-in interface: what a plug-in hands to the node. The node finds its
 * plug-ins through {@link java.util.ServiceLoader}.
 */
public interface Plugin {
  default List<RestHandler> getRestHandlers() {
    return List.of();
  }

  /** The plug-in's transport actions, each with the type a client runs it by. */
  default List<ActionHandler> getActions() {
    return List.of();
  }

  /** An action type and the transport action that serves it. */
  record ActionHandler(
      ActionType<?> action, Class<? extends TransportAction<?, ?>> transportAction) {}

  /** The plug-in's queries, parsed by name and sent to the shards as named writeables. */
  default List<QuerySpec<?>> getQueries() {
    return List.of();
  }

  /** Ingest processor factories, by processor type. */
  default Map<String, AbstractProcessor.Factory<?>> getIngestProcessors() {
    return Map.of();
  }

  default List<AggregationSpec> getAggregations() {
    return List.of();
  }

  /** Search request processor factories, by processor type. */
  default Map<String, SearchProcessor.Factory<? extends SearchRequestProcessor>>
      getSearchRequestProcessors() {
    return Map.of();
  }

  /** Search response processor factories, by processor type. */
  default Map<String, SearchProcessor.Factory<? extends SearchResponseProcessor>>
      getSearchResponseProcessors() {
    return Map.of();
  }
}
