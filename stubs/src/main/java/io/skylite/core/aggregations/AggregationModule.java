package io.skylite.core.aggregations;

import io.skylite.core.aggregations.metrics.AvgAggregationBuilder;
import io.skylite.core.aggregations.metrics.InternalAvg;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;

/**
 * The stand-in node's aggregations: the host's {@code avg} and the plug-ins' registrations; the
 * shard phase, which runs the builders over an index's reader and query; and the coordinator's
 * reduce. Builders and results cross as bytes through the named-writeable registry.
 */
public class AggregationModule {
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

  public List<AggregationSpec> specs() {
    return specs;
  }

  /**
   * The shard phase: runs the aggregations (received as bytes) over the docs of {@code reader}
   * that match {@code query}, and returns the shard's results as bytes.
   */
  public byte[] executeShard(
      IndexReader reader,
      Query query,
      AggregatorFactories.Builder aggregations,
      Function<String, MappedFieldType> fieldTypes)
      throws IOException {
    AggregatorFactories.Builder received =
        writeables.copy(aggregations, AggregatorFactories.Builder::new);
    AggregationContext context = new AggregationContext(registry, fieldTypes);
    Aggregator[] aggregators =
        received
            .build(context, null)
            .createAggregators(new SearchExecutionContext(), null, CardinalityUpperBound.ONE);
    try {
      IndexSearcher searcher = new IndexSearcher(reader);
      Weight weight =
          searcher.createWeight(searcher.rewrite(query), ScoreMode.COMPLETE_NO_SCORES, 1f);
      for (LeafReaderContext leaf : reader.leaves()) {
        Scorer scorer = weight.scorer(leaf);
        if (scorer == null) {
          continue;
        }
        LeafBucketCollector[] collectors = new LeafBucketCollector[aggregators.length];
        for (int i = 0; i < aggregators.length; i++) {
          collectors[i] = aggregators[i].getLeafCollector(leaf);
        }
        Bits live = leaf.reader().getLiveDocs();
        DocIdSetIterator docs = scorer.iterator();
        for (int doc = docs.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = docs.nextDoc()) {
          if (live == null || live.get(doc)) {
            for (LeafBucketCollector collector : collectors) {
              collector.collect(doc, 0);
            }
          }
        }
      }
      List<InternalAggregation> results = new ArrayList<>();
      for (Aggregator aggregator : aggregators) {
        results.add(aggregator.buildAggregation(0));
      }
      StreamOutput out = new StreamOutput();
      new InternalAggregations(results).writeTo(out);
      return out.bytes();
    } finally {
      for (Aggregator aggregator : aggregators) {
        aggregator.close();
      }
    }
  }

  /** The coordinator's reduce of the shards' results, read from their bytes. */
  public InternalAggregations reduce(List<byte[]> shardResults) throws IOException {
    List<InternalAggregations> shards = new ArrayList<>();
    for (byte[] bytes : shardResults) {
      shards.add(new InternalAggregations(new StreamInput(bytes, writeables)));
    }
    return InternalAggregations.reduce(shards, new InternalAggregation.ReduceContext(true));
  }
}
