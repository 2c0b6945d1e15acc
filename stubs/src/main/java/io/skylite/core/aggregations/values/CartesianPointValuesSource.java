/*
 * Decodes a segment's SORTED_NUMERIC values as planar points, x from the high 32 bits and y from
 * the low; a doc without values yields the missing point once, when set.
 */
package io.skylite.core.aggregations.values;

import io.skylite.core.geo.CartesianPoint;
import io.skylite.core.index.fielddata.cartesian.MultiCartesianPointValues;
import java.io.IOException;
import org.apache.lucene.geo.XYEncodingUtils;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;

/** Stand-in for the host's planar point values: Lucene's {@code XYDocValuesField} values. */
public class CartesianPointValuesSource extends ValuesSource {
  private final CartesianPoint missing;

  public CartesianPointValuesSource(String field, CartesianPoint missing) {
    super(field);
    this.missing = missing;
  }

  public MultiCartesianPointValues pointValues(LeafReaderContext ctx) {
    SortedNumericDocValues values = sortedNumeric(ctx);
    return new MultiCartesianPointValues() {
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
      public CartesianPoint nextValue() throws IOException {
        if (useMissing) {
          return missing;
        }
        long encoded = values.nextValue();
        return new CartesianPoint(
            XYEncodingUtils.decode((int) (encoded >>> 32)), XYEncodingUtils.decode((int) encoded));
      }
    };
  }
}
