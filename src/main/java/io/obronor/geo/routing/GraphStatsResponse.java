/*
 * Holds one shard's graph stats: disk footprint, adjacency counters and routing counters. The
 * values travel in a fixed order, disk size first and customizations last, which the stream
 * constructor reads back. toXContent nests them under graph, with adjacency and routing
 * sub-objects, and equals and hashCode compare all six values.
 */
package io.obronor.geo.routing;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Objects;

/**
 * Per-shard graph stats.
 */
public class GraphStatsResponse extends ActionResponse implements ToXContentObject {

    private final long diskInBytes;
    /**
     * adjacencySegments is the only int and travels as a VInt, while every other value travels as
     * a VLong; both sides must agree on order and on width.
     */
    private final int adjacencySegments;
    private final long adjacencyBuilds;
    private final long adjacencyHits;
    private final long hierarchyBuilds;
    private final long customizations;

    public GraphStatsResponse(
        long diskInBytes,
        int adjacencySegments,
        long adjacencyBuilds,
        long adjacencyHits,
        long hierarchyBuilds,
        long customizations
    ) {
        this.diskInBytes = diskInBytes;
        this.adjacencySegments = adjacencySegments;
        this.adjacencyBuilds = adjacencyBuilds;
        this.adjacencyHits = adjacencyHits;
        this.hierarchyBuilds = hierarchyBuilds;
        this.customizations = customizations;
    }

    /**
     * Reading in any order other than writeTo's would shift every later value.
     */
    public GraphStatsResponse(StreamInput in) throws IOException {
        diskInBytes = in.readVLong();
        adjacencySegments = in.readVInt();
        adjacencyBuilds = in.readVLong();
        adjacencyHits = in.readVLong();
        hierarchyBuilds = in.readVLong();
        customizations = in.readVLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVLong(diskInBytes);
        out.writeVInt(adjacencySegments);
        out.writeVLong(adjacencyBuilds);
        out.writeVLong(adjacencyHits);
        out.writeVLong(hierarchyBuilds);
        out.writeVLong(customizations);
    }

    public long diskInBytes() {
        return diskInBytes;
    }

    public int adjacencySegments() {
        return adjacencySegments;
    }

    public long adjacencyBuilds() {
        return adjacencyBuilds;
    }

    public long adjacencyHits() {
        return adjacencyHits;
    }

    public long hierarchyBuilds() {
        return hierarchyBuilds;
    }

    public long customizations() {
        return customizations;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The output shape is
        // {"graph":{"disk_in_bytes":N,"adjacency":{"segments_held":…,"builds":…,"hits":…},"routing":{"hierarchy_builds":…,"customizations":…}}},
        // and the outer object makes the result a complete JSON object.
        builder.startObject();
        builder.startObject("graph");
        // disk_in_bytes is always written; a formatted size under disk is added only when human
        // output is requested.
        builder.humanReadableField("disk_in_bytes", "disk", new ByteSizeValue(diskInBytes));
        builder.startObject("adjacency");
        builder.field("segments_held", adjacencySegments);
        builder.field("builds", adjacencyBuilds);
        builder.field("hits", adjacencyHits);
        builder.endObject();
        builder.startObject("routing");
        builder.field("hierarchy_builds", hierarchyBuilds);
        builder.field("customizations", customizations);
        builder.endObject();
        builder.endObject();
        return builder.endObject();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also accepts subclasses and returns false for null.
        if (!(other instanceof GraphStatsResponse)) {
            return false;
        }
        GraphStatsResponse that = (GraphStatsResponse) other;
        return diskInBytes == that.diskInBytes
            && adjacencySegments == that.adjacencySegments
            && adjacencyBuilds == that.adjacencyBuilds
            && adjacencyHits == that.adjacencyHits
            && hierarchyBuilds == that.hierarchyBuilds
            && customizations == that.customizations;
    }

    @Override
    public int hashCode() {
        // Hashes the same six values that equals compares, so equal responses hash alike.
        return Objects.hash(diskInBytes, adjacencySegments, adjacencyBuilds, adjacencyHits, hierarchyBuilds, customizations);
    }
}
