package io.skylite.core.aggregations.metrics;

import io.skylite.common.lease.Releasables;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.NumericValuesSource;
import io.skylite.core.common.util.DoubleArray;
import io.skylite.core.common.util.LongArray;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.index.fielddata.SortedNumericDoubleValues;
import io.skylite.core.search.internal.SearchExecutionContext;
import java.io.IOException;
import java.util.Map;
import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.metrics.MetricsAggregator;

/** Stand-in for the host's {@code avg} aggregator: a sum and a count per bucket. */
class AvgAggregator extends MetricsAggregator {
  private final NumericValuesSource values;
  private final DocValueFormat format;
  private DoubleArray sums;
  private LongArray counts;

  AvgAggregator(
      String name,
      SearchExecutionContext context,
      Aggregator parent,
      NumericValuesSource values,
      DocValueFormat format,
      Map<String, Object> metadata)
      throws IOException {
    super(name, context, parent, metadata);
    this.values = values;
    this.format = format;
    sums = context.bigArrays().newDoubleArray(1, true);
    counts = context.bigArrays().newLongArray(1, true);
  }

  @Override
  public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, LeafBucketCollector sub)
      throws IOException {
    if (values == null) {
      return LeafBucketCollector.NO_OP_COLLECTOR;
    }
    SortedNumericDoubleValues docValues = values.doubleValues(ctx);
    return new LeafBucketCollector() {
      @Override
      public void collect(int doc, long bucket) throws IOException {
        if (docValues.advanceExact(doc)) {
          sums = context.bigArrays().grow(sums, bucket + 1);
          counts = context.bigArrays().grow(counts, bucket + 1);
          for (int i = docValues.docValueCount(); i > 0; i--) {
            // Each value is added as a plain double, without the compensated (Kahan) summation
            // that the host's avg aggregator keeps, so long runs of values can drift by rounding.
            sums.increment(bucket, docValues.nextValue());
            counts.increment(bucket, 1);
          }
        }
      }
    };
  }

  @Override
  public InternalAggregation buildAggregation(long bucket) {
    if (bucket >= counts.size()) {
      return buildEmptyAggregation();
    }
    return new InternalAvg(name, sums.get(bucket), counts.get(bucket), format, metadata());
  }

  @Override
  public InternalAggregation buildEmptyAggregation() {
    return new InternalAvg(name, 0, 0, format, metadata());
  }

  @Override
  protected void doClose() {
    Releasables.close(sums, counts);
  }
}
