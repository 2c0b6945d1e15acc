/*
 * The message numbers errors from 1, each ended by ';'.
 */
package io.skylite.common.action;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's list of a request's validation errors; answers 400. */
public class ActionRequestValidationException extends IllegalArgumentException {
  private final List<String> errors = new ArrayList<>();

  public void addValidationError(String error) {
    errors.add(error);
  }

  @Override
  public String getMessage() {
    StringBuilder message = new StringBuilder("Validation Failed: ");
    for (int i = 0; i < errors.size(); i++) {
      message.append(i + 1).append(": ").append(errors.get(i)).append(';');
    }
    return message.toString();
  }
}
