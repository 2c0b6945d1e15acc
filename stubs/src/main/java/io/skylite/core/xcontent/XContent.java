package io.skylite.core.xcontent;

import java.io.IOException;

/** Stand-in for the host's content format; JSON is the only one. */
public interface XContent {
  XContentParser createParser(byte[] content) throws IOException;
}
