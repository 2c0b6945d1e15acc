package io.skylite.common.action;

/** Stand-in for the host's helper that gathers validation errors. */
public final class ValidateActions {
  private ValidateActions() {}

  /** Adds the error to the given exception, creating it when null, and returns it. */
  public static ActionRequestValidationException addValidationError(
      String error, ActionRequestValidationException exception) {
    if (exception == null) {
      exception = new ActionRequestValidationException();
    }
    exception.addValidationError(error);
    return exception;
  }
}
