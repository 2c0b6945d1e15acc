/*
 * Feeds geo-points into the per-bucket LineVertexWindow supplied by LineAggregator, pairing each
 * point with its document's sort key, and wraps the collected arrays in an InternalGeoLine. The
 * constructor decides once whether the field's doc values can be read as packed longs. Each
 * segment's collector then either copies those longs or encodes GeoPoint values itself.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.GeoPointValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.GeoPoint;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.index.fielddata.geo.AbstractLatLonPointIndexFieldData;
import io.skylite.core.index.fielddata.geo.MultiGeoPointValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

/**
 * Collects geo-points per bucket together with their sort keys and builds
 * an {@link InternalGeoLine}.
 *
 * <p>Same collection mechanics as {@link CartesianLineAggregator}, over
 * the geo encoding: lat/lon doc values are read as packed longs straight
 * into the collection window, other value sources are encoded per point.
 */
final class GeoLineAggregator extends LineAggregator {

  /** Field name when reading raw packed longs; null otherwise. */
  private final String rawField;

  GeoLineAggregator(
      String name,
      SearchExecutionContext searchContext,
      Aggregator parent,
      ValuesSourceConfig valuesSourceConfig,
      ValuesSourceConfig sortConfig,
      LineAggregatorSettings settings,
      Map<String, Object> metadata) throws IOException {
    super(name, searchContext, parent, valuesSourceConfig, sortConfig, settings, metadata);
    rawField = readsRawDocValues(valuesSourceConfig)
        ? valuesSourceConfig.fieldContext().field()
        : null;
  }

  /**
   * All five conditions must hold. A script or a missing value would make the values differ from
   * what is stored, and only AbstractLatLonPointIndexFieldData fields are read back as packed
   * longs.
   */
  private static boolean readsRawDocValues(ValuesSourceConfig config) {
    return config.hasValues()
        && config.script() == null
        && config.missing() == null
        && config.fieldContext() != null
        && (Object) config.fieldContext().indexFieldData() instanceof AbstractLatLonPointIndexFieldData;
  }

  @Override
  protected LeafBucketCollector createLeafCollector(
      LeafReaderContext ctx, LeafBucketCollector sub, SortKeyReader sortKeys, LineVertexWindow target)
      throws IOException {
    if (rawField != null) {
      SortedNumericDocValues encoded = DocValues.getSortedNumeric(ctx.reader(), rawField);
      return new LeafBucketCollectorBase(sub, encoded) {
        @Override
        public void collect(int doc, long bucket) throws IOException {
          // A document is skipped unless it has both a sort key and at least one point; the sort
          // key is checked first.
          if (!sortKeys.advanceExact(doc) || !encoded.advanceExact(doc)) return;
          long sortKey = sortKeys.key();
          int count = encoded.docValueCount();
          // nextValue is called exactly docValueCount times, and every point of the document gets
          // the same sort key. Two points with key 5 become two window entries keyed 5.
          for (int i = 0; i < count; i++) {
            target.add(bucket, encoded.nextValue(), sortKey);
          }
        }
      };
    }
    MultiGeoPointValues points = ((GeoPointValuesSource) valuesSource).geoPointValues(ctx);
    return new LeafBucketCollectorBase(sub, points) {
      @Override
      public void collect(int doc, long bucket) throws IOException {
        if (!sortKeys.advanceExact(doc) || !points.advanceExact(doc)) return;
        long sortKey = sortKeys.key();
        int count = points.docValueCount();
        for (int i = 0; i < count; i++) {
          GeoPoint point = points.nextValue();
          // encode takes x then y, so longitude is passed before latitude; the packed value
          // matches the order used on the raw doc-values path.
          target.add(bucket, VertexEncoding.GEO.encode(point.lon(), point.lat()), sortKey);
        }
      }
    };
  }

  @Override
  protected InternalLine buildLine(
      long[] vertices,
      long[] sortKeys,
      long totalCount,
      LineAggregatorSettings settings,
      DocValueFormat sortFormat,
      boolean floatingPointSort) {
    // Copies size, overflow policy, sort order and the include-sort flag out of settings, and
    // passes them with the collected arrays and the total count.
    return new InternalGeoLine(
        name,
        vertices,
        sortKeys,
        totalCount,
        settings.size(),
        settings.overflow(),
        settings.sortOrder(),
        settings.includeSort(),
        sortFormat,
        floatingPointSort,
        metadata());
  }
}
