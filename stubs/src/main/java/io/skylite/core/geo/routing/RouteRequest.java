package io.skylite.core.geo.routing;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.support.single.shard.SingleShardRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import java.io.IOException;

/** Stand-in for the host's route request: the network's field, its cost field and both ends. */
public class RouteRequest extends SingleShardRequest<RouteRequest> {
  private String graphField;
  private String weightField;
  private Long from;
  private Long to;

  public RouteRequest() {}

  public RouteRequest(String index) {
    super(index);
  }

  public RouteRequest(StreamInput in) throws IOException {
    super(in);
    graphField = in.readOptionalString();
    weightField = in.readOptionalString();
    from = (Long) in.readGenericValue();
    to = (Long) in.readGenericValue();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeOptionalString(graphField);
    out.writeOptionalString(weightField);
    out.writeGenericValue(from);
    out.writeGenericValue(to);
  }

  @Override
  public ActionRequestValidationException validate() {
    ActionRequestValidationException failures = validateNonNullIndex();
    if (graphField == null) {
      failures = ValidateActions.addValidationError("a [field] is required", failures);
    }
    if (weightField == null) {
      failures = ValidateActions.addValidationError("a [weight_field] is required", failures);
    }
    if (from == null) {
      failures = ValidateActions.addValidationError("a [from] node is required", failures);
    }
    if (to == null) {
      failures = ValidateActions.addValidationError("a [to] node is required", failures);
    }
    return failures;
  }

  public RouteRequest graphField(String graphField) {
    this.graphField = graphField;
    return this;
  }

  public String graphField() {
    return graphField;
  }

  public RouteRequest weightField(String weightField) {
    this.weightField = weightField;
    return this;
  }

  public String weightField() {
    return weightField;
  }

  public RouteRequest from(long from) {
    this.from = from;
    return this;
  }

  public long from() {
    return from;
  }

  public RouteRequest to(long to) {
    this.to = to;
    return this;
  }

  public long to() {
    return to;
  }
}
