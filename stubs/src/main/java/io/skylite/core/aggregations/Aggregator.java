package io.skylite.core.aggregations;

import io.skylite.common.lease.Releasable;
import io.skylite.common.lease.Releasables;
import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.Map;
import org.apache.lucene.index.LeafReaderContext;

/**
 * Stand-in for the host's aggregator: it collects each segment's matching docs into bucket
 * ordinals, then builds one result per owning ordinal.
 */
public abstract class Aggregator implements Releasable {
  protected final String name;
  protected final SearchExecutionContext context;
  private final Map<String, Object> metadata;
  protected Aggregator[] subAggregators = new Aggregator[0];

  protected Aggregator(
      String name, SearchExecutionContext context, Aggregator parent, Map<String, Object> metadata) {
    this.name = name;
    this.context = context;
    this.metadata = metadata;
  }

  public String name() {
    return name;
  }

  public Map<String, Object> metadata() {
    return metadata;
  }

  /** The collector of one segment; {@code sub} collects into the sub-aggregators. */
  public abstract LeafBucketCollector getLeafCollector(LeafReaderContext ctx, LeafBucketCollector sub)
      throws IOException;

  /** The collector of one segment, with the sub-aggregators' collectors as {@code sub}. */
  public final LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
    LeafBucketCollector[] subs = new LeafBucketCollector[subAggregators.length];
    for (int i = 0; i < subs.length; i++) {
      subs[i] = subAggregators[i].getLeafCollector(ctx);
    }
    return getLeafCollector(
        ctx, subs.length == 0 ? LeafBucketCollector.NO_OP_COLLECTOR : LeafBucketCollector.wrap(subs));
  }

  public abstract InternalAggregation buildAggregation(long owningBucketOrd) throws IOException;

  public abstract InternalAggregation buildEmptyAggregation();

  /** The results of the sub-aggregators for one bucket. */
  protected InternalAggregations buildSubAggregations(long bucketOrd) throws IOException {
    InternalAggregation[] results = new InternalAggregation[subAggregators.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = subAggregators[i].buildAggregation(bucketOrd);
    }
    return new InternalAggregations(java.util.List.of(results));
  }

  @Override
  public final void close() {
    Releasables.close(subAggregators);
    doClose();
  }

  protected void doClose() {}
}
