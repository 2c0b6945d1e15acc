package io.skylite.core.aggregations;

import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ContextParser;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the host's registration of an aggregation type by a plug-in: its name, builder
 * reader and parser, result readers, aggregator registrar and the client's parser of its results.
 */
public class AggregationSpec {
  private final String name;
  private final Writeable.Reader<? extends AggregationBuilder> builderReader;
  private final ContextParser<String, ? extends AggregationBuilder> parser;
  private final Map<String, Writeable.Reader<? extends InternalAggregation>> resultReaders =
      new LinkedHashMap<>();
  private Consumer<AggregationRegistry.Builder> registrar = b -> {};
  private ContextParser<String, ? extends Aggregation> parsedReader;

  public AggregationSpec(
      String name,
      Writeable.Reader<? extends AggregationBuilder> builderReader,
      ContextParser<String, ? extends AggregationBuilder> parser) {
    this.name = name;
    this.builderReader = builderReader;
    this.parser = parser;
  }

  /** Adds the reader of results written under the aggregation's name. */
  public AggregationSpec addResultReader(Writeable.Reader<? extends InternalAggregation> reader) {
    return addResultReader(name, reader);
  }

  public AggregationSpec addResultReader(
      String writeableName, Writeable.Reader<? extends InternalAggregation> reader) {
    resultReaders.put(writeableName, reader);
    return this;
  }

  public AggregationSpec setAggregatorRegistrar(Consumer<AggregationRegistry.Builder> registrar) {
    this.registrar = registrar;
    return this;
  }

  /** The client's parser of a rendered result, called with the result's name. */
  public AggregationSpec setParsedReader(ContextParser<String, ? extends Aggregation> parsedReader) {
    this.parsedReader = parsedReader;
    return this;
  }

  public String getName() {
    return name;
  }

  public Writeable.Reader<? extends AggregationBuilder> getBuilderReader() {
    return builderReader;
  }

  public ContextParser<String, ? extends AggregationBuilder> getParser() {
    return parser;
  }

  public Map<String, Writeable.Reader<? extends InternalAggregation>> getResultReaders() {
    return resultReaders;
  }

  public Consumer<AggregationRegistry.Builder> getAggregatorRegistrar() {
    return registrar;
  }

  public ContextParser<String, ? extends Aggregation> getParsedReader() {
    return parsedReader;
  }
}
