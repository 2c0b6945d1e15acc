package io.skylite.common.processor;

import java.util.Map;

/**
 * Stand-in for the host's base of pipeline processors (ingest and search): it holds the tag and the
 * ignore-failure flag.
 */
public abstract class AbstractProcessor {
  protected final String tag;
  private final boolean ignoreFailure;

  protected AbstractProcessor(String tag, String description) {
    this(tag, description, false);
  }

  protected AbstractProcessor(String tag, String description, boolean ignoreFailure) {
    this.tag = tag;
    this.ignoreFailure = ignoreFailure;
  }

  public abstract String getType();

  public boolean isIgnoreFailure() {
    return ignoreFailure;
  }

  /** Makes a processor from its configuration, removing every key it reads. */
  public interface Factory<T> {
    T create(Map<String, Factory<?>> registry, String tag, String description,
        Map<String, Object> config) throws Exception;
  }
}
