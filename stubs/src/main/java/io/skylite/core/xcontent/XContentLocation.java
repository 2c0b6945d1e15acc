package io.skylite.core.xcontent;

/** Stand-in for the host's line and column of a token in a request body. */
public record XContentLocation(int lineNumber, int columnNumber) {
  @Override
  public String toString() {
    return lineNumber + ":" + columnNumber;
  }
}
