package io.skylite.core.xcontent;

/** Stand-in for the host's handler of deprecated names; the stand-in knows none. */
public interface DeprecationHandler {
  DeprecationHandler THROW_UNSUPPORTED_OPERATION = new DeprecationHandler() {};
}
