package io.skylite.core.xcontent;

/** Stand-in for the host's registry of named parsers; the stand-in parses by its own registries. */
public final class NamedXContentRegistry {
  public static final NamedXContentRegistry EMPTY = new NamedXContentRegistry();

  private NamedXContentRegistry() {}
}
