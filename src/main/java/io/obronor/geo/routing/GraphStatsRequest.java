/*
 * Names the index whose graph stats are wanted; it adds no fields, so serialization comes entirely
 * from the superclass and validation only requires an index.
 */
package io.obronor.geo.routing;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.support.single.shard.SingleShardRequest;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/**
 * Reports graph stats for the index's shards. See
 * {@link GraphStatsAction}.
 */
public class GraphStatsRequest extends SingleShardRequest<GraphStatsRequest> {

    /** No-arg constructor */
    public GraphStatsRequest() {}

    /**
     * A null index passes this constructor and is rejected later by validate.
     */
    public GraphStatsRequest(String index) {
        super(index);
    }

    public GraphStatsRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return validateNonNullIndex();
    }
}
