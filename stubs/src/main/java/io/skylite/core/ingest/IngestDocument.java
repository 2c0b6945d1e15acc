package io.skylite.core.ingest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host's document in an ingest pipeline: its source, read and written by path. */
public final class IngestDocument {
  private final Map<String, Object> source;

  public IngestDocument(Map<String, Object> source) {
    this.source = source;
  }

  public Map<String, Object> getSource() {
    return source;
  }

  /** The value at a dotted path; null when missing and {@code ignoreMissing}. */
  public <T> T getFieldValue(String path, Class<T> clazz, boolean ignoreMissing) {
    Object value = source;
    for (String key : path.split("\\.")) {
      if (!(value instanceof Map<?, ?> map) || !map.containsKey(key)) {
        if (ignoreMissing) {
          return null;
        }
        throw new IllegalArgumentException(
            "field [" + key + "] not present as part of path [" + path + "]");
      }
      value = map.get(key);
    }
    if (value != null && !clazz.isInstance(value)) {
      throw new IllegalArgumentException("field [" + path + "] of type ["
          + value.getClass().getName() + "] cannot be cast to [" + clazz.getName() + "]");
    }
    return clazz.cast(value);
  }

  /** Sets the value at a dotted path, making the missing objects on the way. */
  @SuppressWarnings("unchecked")
  public void setFieldValue(String path, Object value) {
    String[] keys = path.split("\\.");
    Map<String, Object> map = source;
    for (int i = 0; i < keys.length - 1; i++) {
      Object next = map.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
      if (!(next instanceof Map)) {
        throw new IllegalArgumentException("cannot set [" + keys[i + 1] + "] with parent object"
            + " of type [" + next.getClass().getName() + "] as part of path [" + path + "]");
      }
      map = (Map<String, Object>) next;
    }
    map.put(keys[keys.length - 1], value);
  }
}
