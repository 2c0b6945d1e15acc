package io.skylite.core.xcontent;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's pull parser of a request body. */
public interface XContentParser extends Closeable {
  /** The kinds of token. */
  enum Token {
    START_OBJECT,
    END_OBJECT,
    START_ARRAY,
    END_ARRAY,
    FIELD_NAME,
    VALUE_STRING,
    VALUE_NUMBER,
    VALUE_BOOLEAN,
    VALUE_NULL,
    VALUE_EMBEDDED_OBJECT;
  }

  Token nextToken() throws IOException;

  Token currentToken();

  String currentName() throws IOException;

  String text() throws IOException;

  int intValue() throws IOException;

  long longValue() throws IOException;

  double doubleValue() throws IOException;

  boolean booleanValue() throws IOException;

  /** The current value as a String, Number, Boolean or null. */
  Object objectText() throws IOException;

  /** Reads the object at the current token (advancing first when there is none). */
  Map<String, Object> map() throws IOException;

  /** Reads the array at the current token. */
  List<Object> list() throws IOException;

  void skipChildren() throws IOException;

  DeprecationHandler getDeprecationHandler();

  XContentLocation getTokenLocation();
}
