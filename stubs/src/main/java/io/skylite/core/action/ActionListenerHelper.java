package io.skylite.core.action;

import io.skylite.common.CheckedFunction;
import io.skylite.common.action.ActionListener;

/** Stand-in for the host's listener helpers. */
public final class ActionListenerHelper {
  private ActionListenerHelper() {}

  /** A listener that hands the function's result to the delegate, and every failure too. */
  public static <T, R> ActionListener<T> map(
      ActionListener<R> delegate, CheckedFunction<T, R, Exception> fn) {
    return new ActionListener<>() {
      @Override
      public void onResponse(T response) {
        R mapped;
        try {
          mapped = fn.apply(response);
        } catch (Exception e) {
          delegate.onFailure(e);
          return;
        }
        delegate.onResponse(mapped);
      }

      @Override
      public void onFailure(Exception e) {
        delegate.onFailure(e);
      }
    };
  }
}
