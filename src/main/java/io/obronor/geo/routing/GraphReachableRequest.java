/*
 * Addresses one shard of one index with a reachability query made up of the graph and cost field
 * names, a source node id and a max value. The strings and longs are written after the superclass
 * data and read back in the same order.
 */
package io.obronor.geo.routing;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.support.single.shard.SingleShardRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Shard-level reachability request on the routing graph built from
 * {@code field} (cost {@code weight_field}) of one index from a source
 * node. See {@link GraphReachableAction}.
 */
public class GraphReachableRequest extends SingleShardRequest<GraphReachableRequest> {

    private String graphField;
    private String weightField;
    /**
     * source and max travel as fixed-width longs, so any value, including a negative one,
     * round-trips; validate does not check either of them.
     */
    private long source;
    private long max;

    /** No-arg constructor */
    public GraphReachableRequest() {}

    public GraphReachableRequest(
        String index, String graphField, String weightField, long source, long max
    ) {
        super(index);
        this.graphField = graphField;
        this.weightField = weightField;
        this.source = source;
        this.max = max;
    }

    /**
     * Reads in writeTo's order: the two field names come first, then the two longs.
     */
    public GraphReachableRequest(StreamInput in) throws IOException {
        super(in);
        graphField = in.readString();
        weightField = in.readString();
        source = in.readLong();
        max = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(graphField);
        out.writeString(weightField);
        out.writeLong(source);
        out.writeLong(max);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Begins with the index check and then adds the field errors, so every missing piece is
        // reported together.
        ActionRequestValidationException failures = validateNonNullIndex();
        if (graphField == null || graphField.isEmpty()) {
            failures = ValidateActions.addValidationError("a graph field is required", failures);
        }
        if (weightField == null || weightField.isEmpty()) {
            failures = ValidateActions.addValidationError("a weight field is required", failures);
        }
        return failures;
    }

    public String graphField() {
        return graphField;
    }

    public String weightField() {
        return weightField;
    }

    public long source() {
        return source;
    }

    public long max() {
        return max;
    }
}
