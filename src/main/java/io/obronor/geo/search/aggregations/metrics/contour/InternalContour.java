/*
 * Holds a contour sketch as three parallel arrays (packed cell keys, point counts and optional
 * value sums) together with the settings and a dropped count. reduce merges partials by a k-way
 * merge over the cell keys, summing the counts and sums of equal keys. The merged sketch is passed
 * to ContourTracer.trace only when bands() is first called, and the result is cached.
 * doXContentBody renders either a GeoJSON FeatureCollection or a WKB band list, depending on the
 * configured format.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Mergeable agg state: a cell sketch, reduced across shard partials and
 * traced into contour bands on demand. Only the sketch crosses the wire; the
 * bands are traced lazily when first requested.
 */
public class InternalContour extends InternalAggregation implements Contour {

  private final ContourAggregatorSettings settings;
  /**
   * reduce treats each partial's keys as sorted ascending.
   */
  private final long[] cells;
  private final long[] counts;
  /**
   * Null means count mode; on the wire, a boolean flag records whether the array is present.
   */
  private final double[] weights;
  /**
   * Summed across partials in reduce, and rendered only when positive.
   */
  private final long dropped;

  /**
   * Excluded from equals and hashCode, so traced and untraced copies of the same sketch compare
   * equal.
   */
  private List<ContourBand> bands; // lazily traced, never serialized

  public InternalContour(
      String name, ContourAggregatorSettings settings, long[] cells, long[] counts, double[] weights, long dropped,
      Map<String, Object> metadata
  ) {
    super(name, metadata);
    this.settings = settings;
    this.cells = cells;
    this.counts = counts;
    this.weights = weights;
    this.dropped = dropped;
  }

  /**
   * Must read in exactly the order doWriteTo writes: settings, cells, counts, the presence flag
   * and then weights, and finally dropped.
   */
  public InternalContour(StreamInput in) throws IOException {
    super(in);
    this.settings = ContourAggregatorSettings.readFrom(in);
    this.cells = in.readLongArray();
    this.counts = in.readLongArray();
    this.weights = in.readBoolean() ? in.readDoubleArray() : null;
    this.dropped = in.readVLong();
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    settings.writeTo(out);
    out.writeLongArray(cells);
    out.writeLongArray(counts);
    out.writeBoolean(weights != null);
    if (weights != null) {
      out.writeDoubleArray(weights);
    }
    out.writeVLong(dropped);
  }

  @Override
  public String getWriteableName() {
    return "contour";
  }

  @Override
  public List<ContourBand> bands() {
    if (bands == null) {
      // The whole cells array is the populated length; an empty sketch returns an empty list
      // without building a field.
      bands = ContourTracer.trace(cells, counts, weights, cells.length, settings.grid(), settings.percents(),
          settings.levels(), settings.bandwidth());
    }
    return bands;
  }

  public long dropped() {
    return dropped;
  }

  public int cells() {
    return cells.length;
  }

  @Override
  public InternalAggregation reduce(List<InternalAggregation> aggregations, ReduceContext reduceContext) {
    // Merges the partials' sorted cell arrays, summing the counts and weights
    // of equal cells.
    List<InternalContour> contours = new ArrayList<>(aggregations.size());
    // Dropped counts are summed over every partial, including empty ones, which are otherwise left
    // out of the merge.
    long droppedTotal = 0;
    for (InternalAggregation aggregation : aggregations) {
      InternalContour contour = (InternalContour) aggregation;
      droppedTotal += contour.dropped;
      if (contour.cells.length > 0) {
        contours.add(contour);
      }
    }
    if (contours.isEmpty()) {
      // Whether the result carries weights is decided by this receiving instance, not by the
      // partials.
      return new InternalContour(name, settings, new long[0], new long[0],
          weights == null ? null : new double[0], droppedTotal, metadata);
    }

    int total = 0;
    for (InternalContour contour : contours) {
      total += contour.cells.length;
    }
    // Sized for the case where no cell is shared; the arrays are trimmed to the merged length
    // afterwards.
    long[] mergedCells = new long[total];
    long[] mergedCounts = new long[total];
    double[] mergedWeights = weights == null ? null : new double[total];
    int[] cursors = new int[contours.size()];
    int at = 0;
    // Each pass finds the smallest head key, then consumes every head equal to it; e.g. partials
    // [1,4] and [1,3] give passes on 1 (counts summed), 3 and 4, producing [1,3,4].
    while (true) {
      long smallest = Long.MAX_VALUE;
      boolean any = false;
      for (int i = 0; i < contours.size(); i++) {
        InternalContour contour = contours.get(i);
        // The <= lets a head equal to Long.MAX_VALUE still be found, since smallest starts at that
        // value.
        if (cursors[i] < contour.cells.length && contour.cells[cursors[i]] <= smallest) {
          smallest = contour.cells[cursors[i]];
          any = true;
        }
      }
      if (any == false) {
        break;
      }
      long count = 0;
      double weight = 0;
      for (int i = 0; i < contours.size(); i++) {
        InternalContour contour = contours.get(i);
        if (cursors[i] < contour.cells.length && contour.cells[cursors[i]] == smallest) {
          count += contour.counts[cursors[i]];
          // A partial without weights still adds its counts but nothing to the weight sum.
          if (mergedWeights != null && contour.weights != null) {
            weight += contour.weights[cursors[i]];
          }
          cursors[i]++;
        }
      }
      mergedCells[at] = smallest;
      mergedCounts[at] = count;
      if (mergedWeights != null) {
        mergedWeights[at] = weight;
      }
      at++;
    }
    return new InternalContour(name, settings, Arrays.copyOf(mergedCells, at), Arrays.copyOf(mergedCounts, at),
        mergedWeights == null ? null : Arrays.copyOf(mergedWeights, at), droppedTotal, metadata);
  }

  @Override
  protected boolean mustReduceOnSingleInternalAgg() {
    // Always reduce, even with a single partial.
    return true;
  }

  @Override
  public Object getProperty(List<String> path) {
    // Only the empty path resolves, and it resolves to this aggregation; any sub-path is rejected.
    if (path.isEmpty()) {
      return this;
    }
    throw new IllegalArgumentException("path not supported for [" + getName() + "]: " + path);
  }

  @Override
  public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
    // Triggers tracing on first render if bands() was not called before.
    List<ContourBand> traced = bands();
    if (settings.format() == ContourFormat.WKB) {
      return wkbBody(builder, traced);
    }
    builder.field("type", "FeatureCollection");
    builder.startArray("features");
    for (ContourBand band : traced) {
      builder.startObject();
      builder.field("type", "Feature");
      builder.startObject("geometry");
      builder.field("type", "MultiPolygon");
      builder.startArray("coordinates");
      for (double[][] polygon : band.polygons()) {
        builder.startArray(); // polygon
        for (double[] ring : polygon) {
          builder.startArray(); // ring
          // Each flat ring array is written as consecutive [x, y] positions.
          for (int i = 0; i + 1 < ring.length; i += 2) {
            builder.startArray().value(ring[i]).value(ring[i + 1]).endArray();
          }
          builder.endArray();
        }
        builder.endArray();
      }
      builder.endArray();
      builder.endObject();
      builder.startObject("properties");
      builder.field("value", band.value());
      // Percent is omitted for custom levels, where ContourTracer stores NaN.
      if (!Double.isNaN(band.percent())) {
        builder.field("percent", band.percent());
      }
      builder.field("index", band.index());
      builder.field("ramp", band.ramp());
      builder.field("count", band.count());
      builder.endObject();
      builder.endObject();
    }
    builder.endArray();
    builder.startObject("properties");
    builder.field("bands", traced.size());
    builder.field("cells", cells.length);
    // Precision is only reported for the geographic encoding.
    builder.field("resolution", settings.grid().encoding() == ContourGrid.Encoding.GEO
        ? settings.grid().precision() : 0);
    // Dropped appears only when some points were dropped.
    if (dropped > 0) {
      builder.field("dropped", dropped);
    }
    builder.endObject();
    return builder;
  }

  /** The compact bundle body: WKB per band, in band order, same metadata. */
  private XContentBuilder wkbBody(XContentBuilder builder, List<ContourBand> traced) throws IOException {
    // Same band properties and collection metadata as the GeoJSON body, with the geometry replaced
    // by one WKB value per band.
    builder.field("type", "BandCollection");
    builder.startArray("bands");
    for (ContourBand band : traced) {
      builder.startObject();
      builder.field("wkb", ContourFormat.toWkb(band.polygons()));
      builder.field("value", band.value());
      if (!Double.isNaN(band.percent())) {
        builder.field("percent", band.percent());
      }
      builder.field("index", band.index());
      builder.field("ramp", band.ramp());
      builder.field("count", band.count());
      builder.endObject();
    }
    builder.endArray();
    builder.startObject("properties");
    builder.field("bands", traced.size());
    builder.field("cells", cells.length);
    builder.field("resolution", settings.grid().encoding() == ContourGrid.Encoding.GEO
        ? settings.grid().precision() : 0);
    if (dropped > 0) {
      builder.field("dropped", dropped);
    }
    builder.endObject();
    return builder;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass() || super.equals(o) == false) {
      return false;
    }
    InternalContour that = (InternalContour) o;
    // The sketch arrays are compared by content, and a null weights array equals only another
    // null.
    return settings.equals(that.settings)
        && Arrays.equals(cells, that.cells)
        && Arrays.equals(counts, that.counts)
        && Arrays.equals(weights, that.weights)
        && dropped == that.dropped;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), settings, Arrays.hashCode(cells), Arrays.hashCode(counts),
        Arrays.hashCode(weights), dropped);
  }
}
