package io.skylite.core.aggregations.bucket;

import io.skylite.core.aggregations.Aggregation;
import io.skylite.core.aggregations.Aggregations;
import java.util.List;

/** Stand-in for the host's result of a bucket aggregation: its buckets, each with sub-results. */
public interface MultiBucketsAggregation extends Aggregation {
  List<? extends Bucket> getBuckets();

  /** One bucket: its key, doc count and the results of the sub-aggregations. */
  interface Bucket {
    String getKeyAsString();

    long getDocCount();

    Aggregations getAggregations();
  }
}
