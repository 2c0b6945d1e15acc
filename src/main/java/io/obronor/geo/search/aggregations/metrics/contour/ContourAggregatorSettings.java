/*
 * Carries a contour request's result settings and moves them across the stream. readFrom must read
 * in exactly the order writeTo writes: the grid, then a presence flag and an array for percents,
 * the same for levels, then the bandwidth, maxCells as a variable-length int, and the format.
 * equals, hashCode and toString are overridden because the record defaults would compare and print
 * the arrays by identity.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;
import java.util.Arrays;

/**
 * The result-shaping settings of a contour request, serialisable so they can be sent to shards.
 */
public record ContourAggregatorSettings(
    ContourGrid grid,
    double[] percents,
    double[] levels,
    double bandwidth,
    int maxCells,
    ContourFormat format) implements Writeable {

    public static ContourAggregatorSettings readFrom(StreamInput in) throws IOException {
        // Argument order mirrors writeTo. A false flag yields null rather than an empty array, so
        // null and empty stay distinct after a round trip.
        return new ContourAggregatorSettings(
            ContourGrid.readFrom(in),
            in.readBoolean() ? in.readDoubleArray() : null,
            in.readBoolean() ? in.readDoubleArray() : null,
            in.readDouble(),
            in.readVInt(),
            ContourFormat.readFrom(in)
        );
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        grid.writeTo(out);
        // The flag comes first so readFrom can restore null. An empty array is written with the
        // flag set and comes back empty.
        out.writeBoolean(percents != null);
        if (percents != null) {
            out.writeDoubleArray(percents);
        }
        out.writeBoolean(levels != null);
        if (levels != null) {
            out.writeDoubleArray(levels);
        }
        out.writeDouble(bandwidth);
        out.writeVInt(maxCells);
        format.writeTo(out);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ContourAggregatorSettings settings)) {
            return false;
        }
        // Arrays.equals counts two nulls as equal and null as unequal to an empty array.
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
        // Double.hashCode below.
        return grid.equals(settings.grid)
            && Arrays.equals(percents, settings.percents)
            && Arrays.equals(levels, settings.levels)
            && Double.compare(bandwidth, settings.bandwidth) == 0
            && maxCells == settings.maxCells
            && format == settings.format;
    }

    @Override
    public int hashCode() {
        int result = grid.hashCode();
        // Arrays.hashCode gives 0 for null and 1 for an empty array, which keeps the hash
        // consistent with equals.
        result = 31 * result + Arrays.hashCode(percents);
        result = 31 * result + Arrays.hashCode(levels);
        result = 31 * result + Double.hashCode(bandwidth);
        result = 31 * result + maxCells;
        return 31 * result + format.hashCode();
    }

    @Override
    public String toString() {
        // Arrays.toString prints the contents, or "null" for an absent list.
        return "ContourAggregatorSettings["
            + grid + ", percents=" + Arrays.toString(percents)
            + ", levels=" + Arrays.toString(levels)
            + ", bandwidth=" + bandwidth
            + ", maxCells=" + maxCells
            + ", format=" + format + "]";
    }
}
