/*
 * Builds per-bucket grids for the contour aggregation, tallying how many points fall in each cell
 * and, with a value field, the sum of their values. Subclasses supply the leaf collector, which
 * decodes a document's coordinates and calls tally. tally encodes the point into a cell through
 * the settings' grid, finds or adds a (bucket, cell) ordinal in cellOrds, and enforces a
 * per-bucket cell cap. buildAggregation then gathers one bucket's cells, sorts them by cell, and
 * hands them with the bucket's dropped count to InternalContour. Every big array is released in
 * doClose.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.common.lease.Releasables;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.bucket.terms.LongKeyedBucketOrds;
import io.skylite.core.aggregations.values.NumericValuesSource;
import io.skylite.core.aggregations.values.ValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.common.util.DoubleArray;
import io.skylite.core.common.util.LongArray;
import io.skylite.core.index.fielddata.SortedNumericDoubleValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.metrics.MetricsAggregator;

public abstract class ContourAggregator extends MetricsAggregator {

  /** The source of the located values; null when the config has no values. */
  protected final ValuesSource valuesSource;

  /** The numeric field each cell tallies, or null when counting documents. */
  private final NumericValuesSource valueSource;

  private final ContourAggregatorSettings settings;

  /**
   * Maps {@code (bucket ordinal, cell)} to a slot in {@link #counts} and {@link #weights}: one hash for both, rather than two with the
   * same key.
   */
  private final LongKeyedBucketOrds cellOrds;

  /**
   * Points tallied per cellOrds ordinal, grown on demand in tally.
   */
  private LongArray counts;

  /**
   * The running sum of the value field per cell, or null when counting documents. Indexed by the same ordinal as {@link #counts}.
   */
  private DoubleArray weights;
  private LongArray cellsPerBucket; // cells in use per bucket
  /**
   * Grown only when a value is dropped, so it can be shorter than the highest bucket;
   * buildAggregation checks its size before reading.
   */
  private LongArray droppedPerBucket; // values dropped per bucket once the cell cap is reached

  protected ContourAggregator(
      String name,
      SearchExecutionContext searchContext,
      Aggregator parent,
      ValuesSourceConfig valuesSourceConfig,
      ValuesSourceConfig valueConfig,
      ContourAggregatorSettings settings,
      Map<String, Object> metadata) throws IOException {
    super(name, searchContext, parent, metadata);
    this.settings = settings;
    // A null source makes getLeafCollector return a no-op collector, so every bucket builds an
    // empty result.
    this.valuesSource = valuesSourceConfig.hasValues() ? valuesSourceConfig.getValuesSource() : null;

    // A missing value config or one with no values falls back to counting; a resolved source that
    // is not numeric fails construction.
    if (valueConfig == null || valueConfig.hasValues() == false) {
      this.valueSource = null;
    } else {
      ValuesSource resolved = valueConfig.getValuesSource();
      if (resolved instanceof NumericValuesSource == false) {
        throw new IllegalArgumentException(
            "[" + name + "] cannot contour field [" + valueConfig.fieldType().name() + "] of type ["
                + valueConfig.fieldType().typeName() + "]; a value contour needs a numeric field");
      }
      this.valueSource = (NumericValuesSource) resolved;
    }

    // The arrays start at one slot and are grown in tally as ordinals and buckets appear.
    this.cellOrds = LongKeyedBucketOrds.build(context.bigArrays(), CardinalityUpperBound.MANY);
    this.counts = context.bigArrays().newLongArray(1, true);
    this.weights = (valueSource == null) ? null : context.bigArrays().newDoubleArray(1, true);
    this.cellsPerBucket = context.bigArrays().newLongArray(1, true);
    this.droppedPerBucket = context.bigArrays().newLongArray(1, true);
  }

  @Override
  public final LeafBucketCollector getLeafCollector(
      LeafReaderContext ctx,
      LeafBucketCollector sub) throws IOException {
    if (valuesSource == null) {
      return LeafBucketCollector.NO_OP_COLLECTOR;
    }

    // Null values tell the subclass that cells only count documents.
    SortedNumericDoubleValues values = (valueSource == null) ? null : valueSource.doubleValues(ctx);

    return createLeafCollector(ctx, sub, values);
  }

  protected abstract LeafBucketCollector createLeafCollector(
      LeafReaderContext ctx,
      LeafBucketCollector sub,
      SortedNumericDoubleValues values) throws IOException;

  protected final void tally(long bucket, double x, double y, double value) throws IOException {
    long cell = settings.grid().encode(x, y);
    long ord = cellOrds.find(bucket, cell);

    // A negative result from find means this bucket has no such cell yet, so the pair has to pass
    // the cap check before it is added.
    if (ord < 0) {
      cellsPerBucket = context.bigArrays().grow(cellsPerBucket, bucket + 1);

      // Example with a cap of 2: once a bucket holds two cells, a point in a third cell only
      // raises the dropped count, while points in its two cells still take the find path and are
      // counted.
      if (cellsPerBucket.get(bucket) >= settings.maxCells()) { // cell cap reached: count the value as dropped
        droppedPerBucket = context.bigArrays().grow(droppedPerBucket, bucket + 1);
        droppedPerBucket.increment(bucket, 1);
        return;
      }

      ord = cellOrds.add(bucket, cell);
      // add returns a negative value when the pair already exists; for example -4 decodes to
      // ordinal 3, and the bucket's cell count is left unchanged.
      if (ord < 0) {
        // already present: decode the existing ordinal
        ord = -1 - ord;
      } else {
        cellsPerBucket.increment(bucket, 1);
      }
    }

    // Grown before the increment so that a newly added ordinal has a slot.
    counts = context.bigArrays().grow(counts, ord + 1);
    counts.increment(ord, 1);

    // a NaN value adds nothing to the sum
    if (weights != null && Double.isNaN(value) == false) {
      weights = context.bigArrays().grow(weights, ord + 1);
      weights.increment(ord, value);
    }
  }

  @Override
  public InternalAggregation buildAggregation(long owningBucketOrdinal) throws IOException {
    // Zero cells for this bucket, because it saw no points or they were all dropped, gives the
    // empty result.
    long tallied = cellOrds.bucketsInOrd(owningBucketOrdinal);
    if (tallied == 0) {
      return buildEmptyAggregation();
    }

    long[] cells = new long[(int) tallied];
    long[] tallies = new long[(int) tallied];
    double[] sums = weights == null ? null : new double[(int) tallied];

    int at = 0;
    LongKeyedBucketOrds.BucketOrdsEnum ords = cellOrds.ordsEnum(owningBucketOrdinal);

    while (ords.next()) {
      cells[at] = ords.value();
      tallies[at] = counts.get(ords.ord());
      if (sums != null) {
        sums[at] = weights.get(ords.ord());
      }
      at++;
    }

    // The ordinals come out in hash order, so sorting makes the cell order independent of
    // insertion order.
    sortByCell(cells, tallies, sums);

    return new InternalContour(
        name, settings, cells, tallies, sums,
        owningBucketOrdinal < droppedPerBucket.size() ? droppedPerBucket.get(owningBucketOrdinal) : 0,
        metadata());
  }

  /** Sorts the parallel arrays together by cell. */
  private static void sortByCell(long[] cells, long[] tallies, double[] sums) {
    // Sorts an index permutation and then applies it to all three arrays; for example cells [9, 2,
    // 5] give order [1, 2, 0], so cells become [2, 5, 9] and the tallies and sums move with them.
    Integer[] order = new Integer[cells.length];
    for (int i = 0; i < order.length; ++i) {
      order[i] = i;
    }
    Arrays.sort(order, (left, right) -> Long.compare(cells[left], cells[right]));

    long[] sortedCells = new long[cells.length];
    long[] sortedTallies = new long[cells.length];
    double[] sortedSums = sums == null ? null : new double[cells.length];

    for (int i = 0; i < order.length; ++i) {
      sortedCells[i] = cells[order[i]];
      sortedTallies[i] = tallies[order[i]];
      if (sortedSums != null) {
        sortedSums[i] = sums[order[i]];
      }
    }

    System.arraycopy(sortedCells, 0, cells, 0, cells.length);
    System.arraycopy(sortedTallies, 0, tallies, 0, tallies.length);
    if (sums != null) {
      System.arraycopy(sortedSums, 0, sums, 0, sums.length);
    }
  }

  @Override
  public InternalAggregation buildEmptyAggregation() {
    // Sums are an empty array when a value field is set and null otherwise, matching the shape
    // buildAggregation gives.
    return new InternalContour(name, settings, new long[0], new long[0], weights == null ? null : new double[0], 0, metadata());
  }

  @Override
  public void doClose() {
    // All of these come from bigArrays, so they are released here.
    Releasables.close(cellOrds, counts, weights, cellsPerBucket, droppedPerBucket);
  }
}
