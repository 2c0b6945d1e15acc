/*
 * Reads a segment's SORTED_NUMERIC values as doubles, decoding sortable longs for floating-point
 * fields and giving missing once for a doc without values. longValues keeps the raw longs unless a
 * floating-point field or a missing value needs that double view, whose values it casts to long:
 * 2.9 gives 2, -2.9 gives -2.
 */
package io.skylite.core.aggregations.values;

import io.skylite.core.index.fielddata.SortedNumericDoubleValues;
import java.io.IOException;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.NumericUtils;

/**
 * Stand-in for the host's numeric values: the raw longs of integral and date fields (epoch
 * millis), or the sortable longs of {@code double} / {@code float} fields.
 */
public class NumericValuesSource extends ValuesSource {
  private final boolean floatingPoint;
  private final Number missing;

  public NumericValuesSource(String field, boolean floatingPoint, Number missing) {
    super(field);
    this.floatingPoint = floatingPoint;
    this.missing = missing;
  }

  public boolean isFloatingPoint() {
    return floatingPoint;
  }

  /** The values as longs (floating point values truncated). */
  public SortedNumericDocValues longValues(LeafReaderContext ctx) throws IOException {
    SortedNumericDoubleValues doubles = doubleValues(ctx);
    SortedNumericDocValues raw = sortedNumeric(ctx);
    if (floatingPoint == false && missing == null) {
      return raw;
    }
    return new SortedNumericDocValues() {
      private int doc = -1;

      @Override
      public boolean advanceExact(int target) throws IOException {
        doc = target;
        return doubles.advanceExact(target);
      }

      @Override
      public int docValueCount() {
        return doubles.docValueCount();
      }

      @Override
      public long nextValue() throws IOException {
        return (long) doubles.nextValue();
      }

      @Override
      public int docID() {
        return doc;
      }

      @Override
      public int nextDoc() {
        throw new UnsupportedOperationException();
      }

      @Override
      public int advance(int target) {
        throw new UnsupportedOperationException();
      }

      @Override
      public long cost() {
        return raw.cost();
      }
    };
  }

  public SortedNumericDoubleValues doubleValues(LeafReaderContext ctx) throws IOException {
    SortedNumericDocValues values = sortedNumeric(ctx);
    return new SortedNumericDoubleValues() {
      private boolean useMissing;

      @Override
      public boolean advanceExact(int doc) throws IOException {
        useMissing = values.advanceExact(doc) == false;
        return useMissing == false || missing != null;
      }

      @Override
      public int docValueCount() {
        return useMissing ? 1 : values.docValueCount();
      }

      @Override
      public double nextValue() throws IOException {
        if (useMissing) {
          return missing.doubleValue();
        }
        long value = values.nextValue();
        return floatingPoint ? NumericUtils.sortableLongToDouble(value) : value;
      }
    };
  }
}
