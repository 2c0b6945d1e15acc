package io.skylite.core.xcontent;

/** Stand-in for the host's error in a body's content; a bad request. */
public class XContentParseException extends IllegalArgumentException {
  public XContentParseException(XContentLocation location, String message, Throwable cause) {
    super(location == null ? message : "[" + location + "] " + message, cause);
  }

  public XContentParseException(XContentLocation location, String message) {
    this(location, message, null);
  }
}
