package io.skylite.core.search.pipeline;

import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.ingest.IngestService;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.search.SearchRequest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's search pipelines: it keeps them, makes their processors with the
 * plug-ins' factories, and runs the request processors before a search and the response processors
 * after it, each in order. A processor that reports ignore-failure is passed over when it fails.
 */
public final class SearchPipelineService {
  private final Map<String, SearchProcessor.Factory<?>> requestFactories = new HashMap<>();
  private final Map<String, SearchProcessor.Factory<?>> responseFactories = new HashMap<>();
  private final Map<String, Pipeline> pipelines = new ConcurrentHashMap<>();

  /** A pipeline's processors, request side and response side. */
  public record Pipeline(
      List<SearchRequestProcessor> requestProcessors,
      List<SearchResponseProcessor> responseProcessors) {

    public SearchRequest processRequest(SearchRequest request) throws Exception {
      for (SearchRequestProcessor processor : requestProcessors) {
        try {
          request = processor.processRequest(request);
        } catch (Exception e) {
          if (!processor.isIgnoreFailure()) {
            throw e;
          }
        }
      }
      return request;
    }

    public SearchResponse processResponse(SearchRequest request, SearchResponse response)
        throws Exception {
      for (SearchResponseProcessor processor : responseProcessors) {
        try {
          response = processor.processResponse(request, response);
        } catch (Exception e) {
          if (!processor.isIgnoreFailure()) {
            throw e;
          }
        }
      }
      return response;
    }
  }

  public SearchPipelineService(List<Plugin> plugins) {
    for (Plugin plugin : plugins) {
      requestFactories.putAll(plugin.getSearchRequestProcessors());
      responseFactories.putAll(plugin.getSearchResponseProcessors());
    }
  }

  /** Makes {@code {"request_processors":[...],"response_processors":[...]}}, kept under its id. */
  public void putPipeline(String id, Map<String, Object> body) {
    pipelines.put(id, new Pipeline(
        make(body.get("request_processors"), requestFactories, SearchRequestProcessor.class),
        make(body.get("response_processors"), responseFactories, SearchResponseProcessor.class)));
  }

  /** The pipeline of that id. */
  public Pipeline pipeline(String id) {
    Pipeline pipeline = pipelines.get(id);
    if (pipeline == null) {
      throw new IllegalArgumentException("Pipeline " + id + " is not defined");
    }
    return pipeline;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <P> List<P> make(
      Object entries, Map<String, SearchProcessor.Factory<?>> factories, Class<P> kind) {
    if (entries == null) {
      return List.of();
    }
    if (!(entries instanceof List<?> list)) {
      throw new IllegalArgumentException("search processors must be a list: " + entries);
    }
    return IngestService.makeProcessors(list, factories, (factory, tag, description, config) -> {
      boolean ignoreFailure = Boolean.parseBoolean(String.valueOf(config.remove("ignore_failure")));
      return factory.create((Map) factories, tag, description, ignoreFailure, config,
          new SearchProcessor.PipelineContext());
    }, kind);
  }
}
