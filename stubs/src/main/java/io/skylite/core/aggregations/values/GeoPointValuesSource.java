/*
 * Decodes a segment's SORTED_NUMERIC values as geo points, latitude from the high 32 bits and
 * longitude from the low, resetting one shared GeoPoint for every value; a doc without values
 * yields missing once, when set.
 */
package io.skylite.core.aggregations.values;

import io.skylite.core.geo.GeoPoint;
import io.skylite.core.index.fielddata.geo.MultiGeoPointValues;
import java.io.IOException;
import org.apache.lucene.geo.GeoEncodingUtils;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;

/** Stand-in for the host's geo-point values: Lucene's {@code LatLonDocValuesField} values. */
public class GeoPointValuesSource extends ValuesSource {
  private final GeoPoint missing;

  public GeoPointValuesSource(String field, GeoPoint missing) {
    super(field);
    this.missing = missing;
  }

  public MultiGeoPointValues geoPointValues(LeafReaderContext ctx) {
    SortedNumericDocValues values = sortedNumeric(ctx);
    GeoPoint point = new GeoPoint(0, 0);
    return new MultiGeoPointValues() {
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
      public GeoPoint nextValue() throws IOException {
        if (useMissing) {
          return point.reset(missing.lat(), missing.lon());
        }
        long encoded = values.nextValue();
        return point.reset(
            GeoEncodingUtils.decodeLatitude((int) (encoded >>> 32)),
            GeoEncodingUtils.decodeLongitude((int) encoded));
      }
    };
  }
}
