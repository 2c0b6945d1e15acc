package io.skylite.core.aggregations.bucket;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.common.util.LongArray;
import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the host's base of bucket aggregators: it creates the sub-aggregators, counts the
 * docs of each bucket ordinal and collects each doc into the subs under that ordinal.
 */
public abstract class BucketsAggregator extends Aggregator {
  private LongArray docCounts;

  protected BucketsAggregator(
      String name,
      AggregatorFactories factories,
      SearchExecutionContext context,
      Aggregator parent,
      Map<String, Object> metadata)
      throws IOException {
    super(name, context, parent, metadata);
    subAggregators = factories.createAggregators(context, this, CardinalityUpperBound.MANY);
    docCounts = context.bigArrays().newLongArray(1, true);
  }

  /** Counts the doc into the bucket and collects it into the sub-aggregators. */
  protected final void collectBucket(LeafBucketCollector sub, int doc, long bucketOrd)
      throws IOException {
    docCounts = context.bigArrays().grow(docCounts, bucketOrd + 1);
    docCounts.increment(bucketOrd, 1);
    sub.collect(doc, bucketOrd);
  }

  protected final long bucketDocCount(long bucketOrd) {
    return bucketOrd < docCounts.size() ? docCounts.get(bucketOrd) : 0;
  }
}
