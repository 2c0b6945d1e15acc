package org.opensearch.search.aggregations;

import io.skylite.core.aggregations.LeafBucketCollector;
import java.io.IOException;

/** Stand-in for the host's leaf collector that passes each doc on to a sub-collector. */
public class LeafBucketCollectorBase extends LeafBucketCollector {
  private final LeafBucketCollector sub;

  /** {@code values} are the doc values the collector reads (unused by the stand-in). */
  public LeafBucketCollectorBase(LeafBucketCollector sub, Object values) {
    this.sub = sub;
  }

  @Override
  public void collect(int doc, long owningBucketOrd) throws IOException {
    sub.collect(doc, owningBucketOrd);
  }
}
