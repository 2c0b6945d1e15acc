package io.skylite.core.aggregations;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's results of sibling aggregations on a shard: they cross as bytes and are
 * reduced on the coordinator, name by name.
 */
public class InternalAggregations extends Aggregations implements Writeable, ToXContent {
  public InternalAggregations(List<InternalAggregation> aggregations) {
    super(aggregations);
  }

  public InternalAggregations(StreamInput in) throws IOException {
    super(in.readList(i -> i.readNamedWriteable(InternalAggregation.class)));
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeVInt(aggregations.size());
    for (Aggregation aggregation : aggregations) {
      out.writeNamedWriteable((InternalAggregation) aggregation);
    }
  }

  @SuppressWarnings("unchecked")
  public List<InternalAggregation> internalList() {
    return (List<InternalAggregation>) aggregations;
  }

  /**
   * Reduces the results of several shards: all partials of one name with the first one's {@code
   * reduce}; a single partial is kept unless it must be reduced.
   */
  public static InternalAggregations reduce(
      List<InternalAggregations> shards, InternalAggregation.ReduceContext context) {
    Map<String, List<InternalAggregation>> byName = new LinkedHashMap<>();
    for (InternalAggregations shard : shards) {
      for (InternalAggregation aggregation : shard.internalList()) {
        byName.computeIfAbsent(aggregation.getName(), n -> new ArrayList<>()).add(aggregation);
      }
    }
    List<InternalAggregation> reduced = new ArrayList<>();
    for (List<InternalAggregation> partials : byName.values()) {
      InternalAggregation first = partials.get(0);
      reduced.add(
          partials.size() == 1 && first.mustReduceOnSingleInternalAgg() == false
              ? first
              : first.reduce(partials, context));
    }
    return new InternalAggregations(reduced);
  }

  /** Renders the results as the fields of the object being written. */
  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    for (Aggregation aggregation : aggregations) {
      ((InternalAggregation) aggregation).toXContent(builder, params);
    }
    return builder;
  }
}
