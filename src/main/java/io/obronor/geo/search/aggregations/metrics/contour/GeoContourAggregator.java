/*
 * Reads geo_point doc values for each document and passes the longitude and latitude of each of
 * its points, with an optional numeric value, to the inherited tally for the bucket being
 * collected. Per leaf, the configured source is cast to GeoPointValuesSource for the points; the
 * separate value stream is advanced for the same document only after the document is known to have
 * points.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.GeoPointValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.GeoPoint;
import io.skylite.core.index.fielddata.SortedNumericDoubleValues;
import io.skylite.core.index.fielddata.geo.MultiGeoPointValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

/**
 * Contour aggregator fed by {@code geo_point} values: each point's longitude
 * and latitude are tallied into the bucket's sketch.
 */
final class GeoContourAggregator extends ContourAggregator {

  GeoContourAggregator(
      String name, SearchExecutionContext searchContext, Aggregator parent, ValuesSourceConfig valuesSourceConfig,
      ValuesSourceConfig valueConfig, ContourAggregatorSettings settings, Map<String, Object> metadata
  ) throws IOException {
    super(name, searchContext, parent, valuesSourceConfig, valueConfig, settings, metadata);
  }

  @Override
  protected LeafBucketCollector createLeafCollector(
      LeafReaderContext ctx, LeafBucketCollector sub, SortedNumericDoubleValues values
  ) throws IOException {
    // The cast requires the configured values source to be a GeoPointValuesSource; any other
    // source type throws ClassCastException here.
    MultiGeoPointValues points = ((GeoPointValuesSource) valuesSource).geoPointValues(ctx);
    return new LeafBucketCollectorBase(sub, points) {
      @Override
      public void collect(int doc, long bucket) throws IOException {
        // A document with no point contributes nothing, and the value stream is not advanced for
        // it.
        if (!points.advanceExact(doc)) {
          return;
        }
        // NaN marks count mode; it is replaced only when a value source is present.
        double value = Double.NaN;
        if (values != null) {
          // With a value source, a document that has points but no value is skipped entirely
          // rather than tallied with NaN.
          if (!values.advanceExact(doc)) {
            return;
          }
          value = values.nextValue(); // only the first value is used
        }
        int count = points.docValueCount();
        // Every point of a multi-valued document gets the same value, e.g. three points and value
        // 7 give three tallies of 7.
        for (int i = 0; i < count; i++) {
          GeoPoint point = points.nextValue();
          tally(bucket, point.getLon(), point.getLat(), value);
        }
      }
    };
  }
}
