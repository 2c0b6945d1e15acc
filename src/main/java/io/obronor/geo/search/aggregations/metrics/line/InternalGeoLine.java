/*
 * Holds a line result of the "geo_line" aggregation. GeoLineAggregator builds it from collected
 * arrays, the StreamInput constructor rebuilds it from a stream, and InternalLine reads its packed
 * longitude/latitude vertices through the GEO encoding returned here.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.search.sort.SortOrder;

import java.io.IOException;
import java.util.Map;

/**
 * Mechanical subclass of {@link InternalLine}; identical behavior,
 * different {@link #encoding()} and {@link #getWriteableName()}, which
 * matches {@link GeoLineAggregationBuilder#NAME}.
 */
public class InternalGeoLine extends InternalLine {

  public InternalGeoLine(
      String name,
      long[] vertices,
      long[] sortKeys,
      long totalCount,
      int size,
      LineOverflowPolicy policy,
      SortOrder sortOrder,
      boolean includeSortValues,
      DocValueFormat sortFormat,
      boolean floatingPointSort,
      Map<String, Object> metadata) {
    super(
        name,
        vertices,
        sortKeys,
        totalCount,
        size,
        policy,
        sortOrder,
        includeSortValues,
        sortFormat,
        floatingPointSort,
        metadata);
  }

  public InternalGeoLine(StreamInput in) throws IOException {
    super(in);
  }

  @Override
  public String getWriteableName() {
    // Must stay equal to the builder's NAME, because it is the name under which this result is
    // written to streams.
    return GeoLineAggregationBuilder.NAME;
  }

  @Override
  protected VertexEncoding encoding() {
    return VertexEncoding.GEO;
  }

  /**
   * Lets InternalLine produce a new result of this same class from new vertices, sort keys and
   * total count. The new result keeps this instance's name, size, overflow policy, sort settings,
   * sort format and metadata.
   */
  @Override
  protected InternalLine create(long[] vertices, long[] sortKeys, long totalCount) {
    return new InternalGeoLine(
        getName(),
        vertices,
        sortKeys,
        totalCount,
        size(),
        policy(),
        sortOrder(),
        includeSortValues(),
        sortFormat(),
        floatingPointSort(),
        getMetadata());
  }
}
