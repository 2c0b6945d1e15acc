package io.skylite.core.index.fielddata.cartesian;

/**
 * Stand-in for the host's field data of a {@code point} field, whose doc values are Lucene's
 * {@code XYDocValuesField} values under the field's name.
 */
public class IndexCartesianPointFieldData {}
