package io.skylite.core.search.sort;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import java.io.IOException;
import java.util.Locale;

/** Stand-in for the host's sort order; it reads back its own {@code toString()}. */
public enum SortOrder {
  ASC,
  DESC;

  public static SortOrder readFromStream(StreamInput in) throws IOException {
    return in.readEnum(SortOrder.class);
  }

  public void writeTo(StreamOutput out) throws IOException {
    out.writeEnum(this);
  }

  /** {@code asc} or {@code desc}, in any case; anything else is an IllegalArgumentException. */
  public static SortOrder fromString(String order) {
    if (order != null) {
      switch (order.toLowerCase(Locale.ROOT)) {
        case "asc":
          return ASC;
        case "desc":
          return DESC;
        default:
          break;
      }
    }
    throw new IllegalArgumentException("Unknown SortOrder [" + order + "]");
  }

  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }
}
