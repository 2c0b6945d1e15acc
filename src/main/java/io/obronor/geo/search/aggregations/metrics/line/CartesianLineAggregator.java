/*
 * Feeds Cartesian points into the per-bucket LineVertexWindow that LineAggregator hands over,
 * pairing each point with its document's sort key, and wraps the collected arrays in an
 * InternalCartesianLine. The constructor decides once whether segments can read packed longs
 * straight from doc values, or must read CartesianPoint values and encode them.
 * createLeafCollector then builds the matching collector for each segment.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.CartesianPointValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.CartesianPoint;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.index.fielddata.cartesian.IndexCartesianPointFieldData;
import io.skylite.core.index.fielddata.cartesian.MultiCartesianPointValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

/**
 * Collects Cartesian points per bucket together with their sort keys and
 * builds an {@link InternalCartesianLine}.
 *
 * <p>When the field's doc values already hold the packed longs of
 * {@link VertexEncoding#CARTESIAN}, they are read directly into the
 * {@link LineVertexWindow}; otherwise points are read from the values
 * source and encoded.
 */
final class CartesianLineAggregator extends LineAggregator {

  /**
   * Field name when the doc values are the raw packed longs; null otherwise,
   * in which case {@link CartesianPoint} values are read from the values source.
   */
  private final String rawField;

  CartesianLineAggregator(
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
   * what is stored, and only IndexCartesianPointFieldData fields are read back as packed longs.
   */
  private static boolean readsRawDocValues(ValuesSourceConfig config) {
    return config.hasValues()
        && config.script() == null
        && config.missing() == null
        && config.fieldContext() != null
        && (Object) config.fieldContext().indexFieldData() instanceof IndexCartesianPointFieldData;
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
          // A document contributes nothing unless it has both a sort key and at least one point.
          // The sort key is checked first, so documents without one never advance the point
          // iterator.
          if (!sortKeys.advanceExact(doc) || !encoded.advanceExact(doc)) return;
          long sortKey = sortKeys.key();
          int count = encoded.docValueCount();
          // nextValue is called exactly docValueCount times, and every point of a multi-valued
          // document shares that document's sort key. For example, three points with key 17 become
          // three window entries keyed 17.
          for (int i = 0; i < count; i++) {
            target.add(bucket, encoded.nextValue(), sortKey);
          }
        }
      };
    }
    // Fallback path: each point is encoded with VertexEncoding.CARTESIAN, so the window holds the
    // same packed form as on the raw path.
    MultiCartesianPointValues points = ((CartesianPointValuesSource) valuesSource).pointValues(ctx);
    return new LeafBucketCollectorBase(sub, points) {
      @Override
      public void collect(int doc, long bucket) throws IOException {
        if (!sortKeys.advanceExact(doc) || !points.advanceExact(doc)) return;
        long sortKey = sortKeys.key();
        int count = points.docValueCount();
        for (int i = 0; i < count; i++) {
          CartesianPoint point = points.nextValue();
          target.add(
              bucket,
              VertexEncoding.CARTESIAN.encode(point.getX(), point.getY()),
              sortKey);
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
    return new InternalCartesianLine(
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
