/*
 * Collects cartesian point fields for the contour aggregation. Its leaf collector reads each
 * matching document's points and, when a value field is set, that document's numeric value, then
 * passes every point's x and y to the inherited tally. All cell bookkeeping stays in
 * ContourAggregator.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.CartesianPointValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.CartesianPoint;
import io.skylite.core.index.fielddata.SortedNumericDoubleValues;
import io.skylite.core.index.fielddata.cartesian.MultiCartesianPointValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

final class CartesianContourAggregator extends ContourAggregator {

  CartesianContourAggregator(
      String name,
      SearchExecutionContext searchContext,
      Aggregator parent,
      ValuesSourceConfig valuesSourceConfig,
      ValuesSourceConfig valueConfig,
      ContourAggregatorSettings settings,
      Map<String, Object> metadata) throws IOException {
    super(name, searchContext, parent, valuesSourceConfig, valueConfig, settings, metadata);
  }

  @Override
  protected LeafBucketCollector createLeafCollector(LeafReaderContext ctx, LeafBucketCollector sub, SortedNumericDoubleValues values)
      throws IOException {
    MultiCartesianPointValues points = ((CartesianPointValuesSource) valuesSource).pointValues(ctx);

    return new LeafBucketCollectorBase(sub, points) {
      @Override
      public void collect(int doc, long bucket) throws IOException {
        // A document with no point in this segment adds nothing, not even to the dropped count.
        if (points.advanceExact(doc) == false) {
          return;
        }
        // NaN stands for "no value" when cells count documents; tally skips NaN when it adds to
        // the sums.
        double value = Double.NaN;
        if (values != null) {
          // With a value field, a document that has points but no value is skipped whole, so its
          // points are not counted either.
          if (values.advanceExact(doc) == false) {
            return;
          }
          // Only the first value is read, so a multi-valued field gives each point the first of
          // its values.
          value = values.nextValue();
        }

        // Every point of a multi-point document is tallied with the same value, so a document with
        // three points adds three to the counts.
        int count = points.docValueCount();
        for (int i = 0; i < count; ++i) {
          CartesianPoint point = points.nextValue();
          tally(bucket, point.getX(), point.getY(), value);
        }
      }
    };
  }
}
