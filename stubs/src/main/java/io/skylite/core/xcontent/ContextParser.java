package io.skylite.core.xcontent;

import java.io.IOException;

/** Stand-in for the host's parser of a value given a context. */
@FunctionalInterface
public interface ContextParser<C, T> {
  T parse(XContentParser parser, C context) throws IOException;
}
