package io.skylite.core.common.io.stream;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's registry of readers of named writeables, by category and name. */
public final class NamedWriteableRegistry {
  private final Map<Class<?>, Map<String, Writeable.Reader<?>>> readers = new HashMap<>();

  public <T extends NamedWriteable> void register(
      Class<T> category, String name, Writeable.Reader<? extends T> reader) {
    readers.computeIfAbsent(category, c -> new HashMap<>()).put(name, reader);
  }

  <T> Writeable.Reader<? extends T> reader(Class<T> category, String name) {
    @SuppressWarnings("unchecked")
    Writeable.Reader<? extends T> reader =
        (Writeable.Reader<? extends T>) readers.getOrDefault(category, Map.of()).get(name);
    if (reader == null) {
      throw new IllegalArgumentException(
          "unknown named writeable [" + category.getName() + "][" + name + "]");
    }
    return reader;
  }

  /** Writes a value and reads it back, as it would cross between nodes. */
  public <T> T copy(Writeable value, Writeable.Reader<T> reader) throws java.io.IOException {
    StreamOutput out = new StreamOutput();
    value.writeTo(out);
    return reader.read(new StreamInput(out.bytes(), this));
  }
}
