package io.skylite.core.search.pipeline;

import java.util.Map;

/**
 * Stand-in for the host's search pipeline processor; the ignore-failure flag comes through {@link
 * io.skylite.common.processor.AbstractProcessor}.
 */
public interface SearchProcessor {
  /** True when a failure of this processor is to be passed over, not fail the search. */
  boolean isIgnoreFailure();

  /** Makes a processor from its configuration, removing every key it reads. */
  interface Factory<T extends SearchProcessor> {
    T create(Map<String, Factory<T>> processorFactories, String tag, String description,
        boolean ignoreFailure, Map<String, Object> config, PipelineContext pipelineContext)
        throws Exception;
  }

  /** What the host tells a factory of the pipeline being made; nothing on this node. */
  final class PipelineContext {}
}
