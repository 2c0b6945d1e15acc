package io.skylite.core.aggregations;

import java.io.IOException;

/** Stand-in for the host's per-segment collector: each matching doc into an owning bucket. */
public abstract class LeafBucketCollector {
  public static final LeafBucketCollector NO_OP_COLLECTOR =
      new LeafBucketCollector() {
        @Override
        public void collect(int doc, long owningBucketOrd) {}
      };

  public abstract void collect(int doc, long owningBucketOrd) throws IOException;

  /** Collects into several collectors, for the sub-aggregators of a bucket. */
  public static LeafBucketCollector wrap(LeafBucketCollector[] collectors) {
    if (collectors.length == 1) {
      return collectors[0];
    }
    return new LeafBucketCollector() {
      @Override
      public void collect(int doc, long owningBucketOrd) throws IOException {
        for (LeafBucketCollector collector : collectors) {
          collector.collect(doc, owningBucketOrd);
        }
      }
    };
  }
}
