/*
 * Turns each document's numeric doc values into one long sort key, taking the first value or, with
 * useMax, the last. Callers position a reader with advanceExact and call key only when it returned
 * true, since key consumes the values with nextValue. Sorted numeric doc values give a document's
 * values in ascending order, so the first is the minimum and the last the maximum.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.index.fielddata.SortedNumericDoubleValues;

import java.io.IOException;

import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.NumericUtils;

/** Reads the long sort key of the current document from numeric doc values. */
abstract class SortKeyReader {

    abstract boolean advanceExact(int doc) throws IOException;

    abstract long key() throws IOException;

    static SortKeyReader forLongs(SortedNumericDocValues values, boolean useMax) {
        return new SortKeyReader() {
            @Override
            boolean advanceExact(int doc) throws IOException {
                return values.advanceExact(doc);
            }

            @Override
            long key() throws IOException {
                // With values 3, 7, 9 the loop reads 7 and then 9 when useMax is set; otherwise
                // the key is 3.
                int count = values.docValueCount();
                long value = values.nextValue();
                if (useMax) {
                    for (int i = 1; i < count; i++) {
                        value = values.nextValue();
                    }
                }
                return value;
            }
        };
    }

    static SortKeyReader forDoubles(SortedNumericDoubleValues values, boolean useMax) {
        return new SortKeyReader() {
            @Override
            boolean advanceExact(int doc) throws IOException {
                return values.advanceExact(doc);
            }

            @Override
            long key() throws IOException {
                int count = values.docValueCount();
                double value = values.nextValue();
                if (useMax) {
                    for (int i = 1; i < count; i++) {
                        value = values.nextValue();
                    }
                }
                // Converts to a long whose signed order matches the doubles' order, so double keys
                // compare like long keys.
                return NumericUtils.doubleToSortableLong(value);
            }
        };
    }
}
