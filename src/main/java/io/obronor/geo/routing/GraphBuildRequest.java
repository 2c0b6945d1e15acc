/*
 * Carries the index list plus the names of the edge-geometry field and the cost field for a graph
 * build, sent to every targeted shard as a broadcast request. The fields are set through the
 * fluent setters, checked by validate before dispatch, and serialized after the superclass data as
 * the graph field and then the weight field. The task it creates is cancellable and takes its
 * description from toString.
 */
package io.obronor.geo.routing;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.support.broadcast.BroadcastRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.tasks.CancellableTask;
import io.skylite.core.tasks.Task;
import io.skylite.core.tasks.TaskId;

import java.io.IOException;
import java.util.Map;

/** Builds the routing graph capability of these indices; see {@link GraphBuildAction}. */
public class GraphBuildRequest extends BroadcastRequest<GraphBuildRequest> {

    private String graphField;
    private String weightField;

    /** @param indices the indices to build */
    public GraphBuildRequest(String... indices) {
        super(indices);
    }

    /**
     * Reads the fields in the exact order writeTo writes them; changing one side without the other
     * misaligns the stream.
     */
    public GraphBuildRequest(StreamInput in) throws IOException {
        super(in);
        graphField = in.readString();
        weightField = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(graphField);
        out.writeString(weightField);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Starts from the superclass errors and appends to them, so a request missing both fields
        // reports both messages together.
        ActionRequestValidationException failures = super.validate();
        if (graphField == null || graphField.isEmpty()) {
            failures = ValidateActions.addValidationError("a [field] naming the graph_edge field is required", failures);
        }
        if (weightField == null || weightField.isEmpty()) {
            failures = ValidateActions.addValidationError("a [weight_field] naming the cost field is required", failures);
        }
        return failures;
    }

    /** Sets the graph_edge field holding the edge geometries. */
    public GraphBuildRequest graphField(String graphField) {
        this.graphField = graphField;
        return this;
    }

    public String graphField() {
        return graphField;
    }

    /** Sets the per-edge cost weight field. */
    public GraphBuildRequest weightField(String weightField) {
        this.weightField = weightField;
        return this;
    }

    public String weightField() {
        return weightField;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // The base description is left empty because getDescription is overridden to return
        // toString, which reflects the current field values.
        return new CancellableTask(id, type, action, "", parentTaskId, headers) {
            @Override
            public String getDescription() {
                return GraphBuildRequest.this.toString();
            }
            // Returning true means cancelling this build also cancels the child tasks it spawned.
            @Override
            public boolean shouldCancelChildrenOnCancellation() {
                return true;
            }
        };
    }

    @Override
    public String toString() {
        // For indices roads and rails with fields geom and cost this gives
        // "GraphBuildRequest[roads,rails, geom by cost]".
        return "GraphBuildRequest[" + String.join(",", indices()) + ", " + graphField + " by " + weightField + "]";
    }
}
