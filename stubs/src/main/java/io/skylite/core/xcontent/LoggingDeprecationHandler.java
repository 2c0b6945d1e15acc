package io.skylite.core.xcontent;

/** Stand-in for the host's deprecation handler that logs. */
public final class LoggingDeprecationHandler implements DeprecationHandler {
  public static final LoggingDeprecationHandler INSTANCE = new LoggingDeprecationHandler();

  private LoggingDeprecationHandler() {}
}
