package io.skylite.core.aggregations.values;

import io.skylite.core.geo.ShapeDocValue;
import io.skylite.core.index.fielddata.geo.GeoShapeValue;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;

/**
 * Stand-in for the host's shape values, for {@code geo_shape} and planar {@code shape} fields
 * alike: the binary doc value of six doubles that the index keeps per shape.
 */
public class GeoShapeValuesSource extends ValuesSource {
  public GeoShapeValuesSource(String field) {
    super(field);
  }

  public GeoShapeValue getGeoShapeValues(LeafReaderContext ctx) {
    BinaryDocValues values;
    try {
      values =
          field == null
              ? DocValues.emptyBinary()
              : DocValues.getBinary(ctx.reader(), field);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new GeoShapeValue() {
      @Override
      public boolean advanceExact(int doc) throws IOException {
        return values.advanceExact(doc);
      }

      @Override
      public ShapeDocValue nextValue() throws IOException {
        BytesRef bytes = values.binaryValue();
        return ShapeDocValue.fromBytes(bytes.bytes, bytes.offset);
      }
    };
  }
}
