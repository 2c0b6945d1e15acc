package io.skylite.core.ingest;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.plugins.Plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's ingest service: it keeps the pipelines, makes their processors with the
 * plug-ins' factories, and runs a pipeline over a document's source before it is indexed.
 */
public final class IngestService {
  private final Map<String, AbstractProcessor.Factory<?>> factories = new HashMap<>();
  private final Map<String, List<IngestProcessor>> pipelines = new ConcurrentHashMap<>();

  public IngestService(List<Plugin> plugins) {
    plugins.forEach(plugin -> factories.putAll(plugin.getIngestProcessors()));
  }

  /** Makes the pipeline {@code {"processors":[{"<type>":{config}}]}} and keeps it under its id. */
  public void putPipeline(String id, Map<String, Object> body) {
    if (!(body.get("processors") instanceof List<?> entries)) {
      throw new IllegalArgumentException("[processors] required property is missing");
    }
    pipelines.put(id, makeProcessors(entries, factories,
        (factory, tag, description, config) -> factory.create(factories, tag, description, config),
        IngestProcessor.class));
  }

  /** Makes a processor with its type's factory, from its tag, description and other options. */
  public interface Maker<F> {
    Object make(F factory, String tag, String description, Map<String, Object> config)
        throws Exception;
  }

  /**
   * Makes each pipeline entry {@code {"<type>":{options}}} with the factory of its type, for ingest
   * and search pipelines alike; every option must be read.
   */
  @SuppressWarnings("unchecked")
  public static <F, P> List<P> makeProcessors(
      List<?> entries, Map<String, F> factories, Maker<F> maker, Class<P> kind) {
    List<P> processors = new ArrayList<>();
    for (Object entry : entries) {
      if (!(entry instanceof Map<?, ?> one) || one.size() != 1
          || !(one.values().iterator().next() instanceof Map<?, ?> options)) {
        throw new IllegalArgumentException(
            "a processor must be an object of one key, its type, holding its options: " + entry);
      }
      String type = (String) one.keySet().iterator().next();
      F factory = factories.get(type);
      if (factory == null) {
        throw new IllegalArgumentException("No processor type exists with name [" + type + "]");
      }
      Map<String, Object> config = new HashMap<>((Map<String, Object>) options);
      String tag = (String) config.remove("tag");
      String description = (String) config.remove("description");
      Object processor;
      try {
        processor = maker.make(factory, tag, description, config);
      } catch (IllegalArgumentException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
      if (!config.isEmpty()) {
        throw new IllegalArgumentException("processor [" + type + "] doesn't support one or more"
            + " provided configuration parameters " + config.keySet());
      }
      processors.add(kind.cast(processor));
    }
    return processors;
  }

  /** Runs the pipeline's processors in order over the source and returns the changed source. */
  public Map<String, Object> execute(String pipeline, Map<String, Object> source) {
    List<IngestProcessor> processors = pipelines.get(pipeline);
    if (processors == null) {
      throw new IllegalArgumentException("pipeline with id [" + pipeline + "] does not exist");
    }
    IngestDocument document = new IngestDocument(source);
    for (IngestProcessor processor : processors) {
      document = processor.execute(document);
    }
    return document.getSource();
  }
}
