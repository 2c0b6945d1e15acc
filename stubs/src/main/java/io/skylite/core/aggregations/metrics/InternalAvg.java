package io.skylite.core.aggregations.metrics;

import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.opensearch.search.aggregations.metrics.NumericMetricsAggregation;

/** Stand-in for the host's {@code avg} result: {@code {"value": mean}}, null without values. */
public class InternalAvg extends InternalAggregation
    implements NumericMetricsAggregation.SingleValue {
  private final double sum;
  private final long count;
  private final DocValueFormat format;

  InternalAvg(String name, double sum, long count, DocValueFormat format, Map<String, Object> meta) {
    super(name, meta);
    this.sum = sum;
    this.count = count;
    this.format = format;
  }

  public InternalAvg(StreamInput in) throws IOException {
    super(in);
    sum = in.readDouble();
    count = in.readVLong();
    format = in.readNamedWriteable(DocValueFormat.class);
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    out.writeDouble(sum);
    out.writeVLong(count);
    out.writeNamedWriteable(format);
  }

  @Override
  public String getWriteableName() {
    return AvgAggregationBuilder.NAME;
  }

  @Override
  public double value() {
    return count == 0 ? Double.NaN : sum / count;
  }

  @Override
  public InternalAggregation reduce(List<InternalAggregation> aggregations, ReduceContext context) {
    double totalSum = 0;
    long totalCount = 0;
    for (InternalAggregation aggregation : aggregations) {
      // The shards' sums are added plainly, without the compensated summation the host's reduce
      // uses, so the mean can differ in its last digits.
      totalSum += ((InternalAvg) aggregation).sum;
      totalCount += ((InternalAvg) aggregation).count;
    }
    return new InternalAvg(name, totalSum, totalCount, format, metadata);
  }

  @Override
  public XContentBuilder doXContentBody(XContentBuilder builder, Params params) throws IOException {
    if (count == 0) {
      return builder.nullField("value");
    }
    builder.field("value", value());
    if (format != DocValueFormat.RAW) {
      builder.field("value_as_string", String.valueOf(format.format(value())));
    }
    return builder;
  }
}
