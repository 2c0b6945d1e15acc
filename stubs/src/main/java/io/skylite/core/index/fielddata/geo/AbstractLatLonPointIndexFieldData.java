package io.skylite.core.index.fielddata.geo;

/**
 * Stand-in for the host's field data of a {@code geo_point} field, whose doc values are Lucene's
 * {@code LatLonDocValuesField} values under the field's name.
 */
public abstract class AbstractLatLonPointIndexFieldData {}
