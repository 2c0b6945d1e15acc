package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Locale;

/** What a line does with more points than its {@code size}. */
public enum LineOverflowPolicy {
    /** Keeps the {@code size} lowest sort keys (ascending) or the highest (descending). */
    TRUNCATE,
    /** Visvalingam–Whyatt simplification down to {@code size} vertices, end points kept. */
    SIMPLIFY;

    public static LineOverflowPolicy readFrom(StreamInput in) throws IOException {
        return in.readEnum(LineOverflowPolicy.class);
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeEnum(this);
    }

    /** Reads {@link #toString()} back, in any case; an unknown value is an IllegalArgumentException. */
    public static LineOverflowPolicy fromString(String value) {
        for (LineOverflowPolicy policy : values()) {
            if (policy.toString().equalsIgnoreCase(value)) {
                return policy;
            }
        }
        throw new IllegalArgumentException("[overflow] must be one of [truncate, simplify], but was [" + value + "]");
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
