package io.skylite.core.aggregations;

import io.skylite.common.lease.Releasables;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.aggregations.metrics.AvgAggregationBuilder;
import io.skylite.core.aggregations.metrics.InternalAvg;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.search.SearchPhase;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * The stand-in node's aggregations: the host's {@code avg} and the plug-ins' registrations; the
 * search phase that runs the builders over each shard's matching docs, and the coordinator's
 * reduce. Builders and results cross as bytes through the named-writeable registry.
 */
public class AggregationModule implements SearchPhase {
  private final NamedWriteableRegistry writeables;
  private final AggregationRegistry registry;
  private final List<AggregationSpec> specs = new ArrayList<>();

  public AggregationModule(List<Plugin> plugins, NamedWriteableRegistry writeables) {
    this.writeables = writeables;
    specs.add(
        new AggregationSpec(
                AvgAggregationBuilder.NAME, AvgAggregationBuilder::new, AvgAggregationBuilder.PARSER)
            .addResultReader(InternalAvg::new)
            .setAggregatorRegistrar(AvgAggregationBuilder::registerAggregators));
    plugins.forEach(p -> specs.addAll(p.getAggregations()));
    AggregationRegistry.Builder registryBuilder = new AggregationRegistry.Builder();
    for (AggregationSpec spec : specs) {
      AggregatorFactories.registerParser(spec.getName(), spec.getParser());
      writeables.register(AggregationBuilder.class, spec.getName(), spec.getBuilderReader());
      spec.getResultReaders()
          .forEach((name, reader) -> writeables.register(InternalAggregation.class, name, reader));
      spec.getAggregatorRegistrar().accept(registryBuilder);
    }
    writeables.register(DocValueFormat.class, DocValueFormat.Raw.NAME, DocValueFormat.Raw::read);
    writeables.register(
        DocValueFormat.class, DocValueFormat.DateTime.NAME, DocValueFormat.DateTime::new);
    registry = registryBuilder.build();
  }

  /**
   * The shard phase: the aggregations of the request (received as bytes) run over the shard's
   * matching docs, segment by segment; the shard's results leave as bytes.
   */
  @Override
  public CollectorManager<?, byte[]> shardCollector(SearchRequest request, QueryShardContext shard)
      throws IOException {
    SearchSourceBuilder source = request.source();
    if (source == null || source.aggregations() == null) {
      return null;
    }
    AggregatorFactories.Builder received =
        writeables.copy(source.aggregations(), AggregatorFactories.Builder::new);
    AggregationContext context = new AggregationContext(registry, shard::getFieldType);
    Aggregator[] aggregators =
        received
            .build(context, null)
            .createAggregators(new SearchExecutionContext(), null, CardinalityUpperBound.ONE);
    return new CollectorManager<Collector, byte[]>() {
      @Override
      public Collector newCollector() {
        return new SimpleCollector() {
          private LeafBucketCollector[] collectors;

          @Override
          protected void doSetNextReader(LeafReaderContext leaf) throws IOException {
            collectors = new LeafBucketCollector[aggregators.length];
            for (int i = 0; i < aggregators.length; i++) {
              collectors[i] = aggregators[i].getLeafCollector(leaf);
            }
          }

          @Override
          public void collect(int doc) throws IOException {
            for (LeafBucketCollector collector : collectors) {
              collector.collect(doc, 0);
            }
          }

          @Override
          public ScoreMode scoreMode() {
            return ScoreMode.COMPLETE_NO_SCORES;
          }
        };
      }

      @Override
      public byte[] reduce(Collection<Collector> collectors) throws IOException {
        try {
          List<InternalAggregation> results = new ArrayList<>();
          for (Aggregator aggregator : aggregators) {
            results.add(aggregator.buildAggregation(0));
          }
          StreamOutput out = new StreamOutput();
          new InternalAggregations(results).writeTo(out);
          return out.bytes();
        } finally {
          Releasables.close(aggregators);
        }
      }
    };
  }

  /** The coordinator's reduce of the shards' results, read from their bytes, into the response. */
  @Override
  public void reduce(SearchRequest request, List<Object> shardResults, SearchResponse response)
      throws IOException {
    if (request.source() != null && request.source().aggregations() != null) {
      response.aggregations(reduce(shardResults));
    }
  }

  /** The coordinator's reduce of the shards' results, read from their bytes. */
  public InternalAggregations reduce(List<Object> shardResults) throws IOException {
    List<InternalAggregations> shards = new ArrayList<>();
    for (Object bytes : shardResults) {
      shards.add(new InternalAggregations(new StreamInput((byte[]) bytes, writeables)));
    }
    return InternalAggregations.reduce(shards, new InternalAggregation.ReduceContext());
  }
}
