package io.skylite.core.index.fielddata;

import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Stand-in for the host's formatter of doc values for rendering: {@link #RAW} and a date format
 * over epoch millis. It crosses between nodes as a named writeable.
 */
public interface DocValueFormat extends NamedWriteable {
  DocValueFormat RAW = new Raw();

  Object format(long value);

  Object format(double value);

  /** Numbers as they are. */
  final class Raw implements DocValueFormat {
    public static final String NAME = "raw";

    private Raw() {}

    public static Raw read(StreamInput in) {
      return (Raw) RAW;
    }

    @Override
    public String getWriteableName() {
      return NAME;
    }

    @Override
    public void writeTo(StreamOutput out) {}

    @Override
    public Object format(long value) {
      return value;
    }

    @Override
    public Object format(double value) {
      return value;
    }
  }

  /** Epoch millis as dates in a pattern (ISO-8601 with millis by default), in UTC. */
  final class DateTime implements DocValueFormat {
    public static final String NAME = "date_time";
    private final String pattern;
    private final DateTimeFormatter formatter;

    public DateTime(String pattern) {
      this.pattern = pattern;
      this.formatter =
          DateTimeFormatter.ofPattern(pattern == null ? "uuuu-MM-dd'T'HH:mm:ss.SSSX" : pattern)
              .withZone(ZoneOffset.UTC);
    }

    public DateTime(StreamInput in) throws IOException {
      this(in.readOptionalString());
    }

    @Override
    public String getWriteableName() {
      return NAME;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      out.writeOptionalString(pattern);
    }

    @Override
    public Object format(long value) {
      return formatter.format(Instant.ofEpochMilli(value));
    }

    @Override
    public Object format(double value) {
      return format((long) value);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof DateTime other && Objects.equals(pattern, other.pattern);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(pattern);
    }
  }
}
