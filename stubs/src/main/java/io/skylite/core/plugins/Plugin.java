package io.skylite.core.plugins;

import io.skylite.common.processor.AbstractProcessor;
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

  /** The plug-in's queries, parsed by name and sent to the shards as named writeables. */
  default List<QuerySpec<?>> getQueries() {
    return List.of();
  }

  /** Ingest processor factories, by processor type. */
  default Map<String, AbstractProcessor.Factory<?>> getIngestProcessors() {
    return Map.of();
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
