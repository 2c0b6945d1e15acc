package io.skylite.core.aggregations.values;

import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;

/**
 * Stand-in for the host's source of a field's doc values per segment. {@code field} is null for an
 * unmapped field; then only {@code missing} (when given) yields values.
 */
public abstract class ValuesSource {
  protected final String field;

  protected ValuesSource(String field) {
    this.field = field;
  }

  /** The field's SORTED_NUMERIC doc values in the segment, empty when it has none. */
  protected SortedNumericDocValues sortedNumeric(LeafReaderContext ctx) {
    try {
      return field == null
          ? DocValues.emptySortedNumeric()
          : DocValues.getSortedNumeric(ctx.reader(), field);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
