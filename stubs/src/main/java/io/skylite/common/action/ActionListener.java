package io.skylite.common.action;

import io.skylite.common.CheckedConsumer;
import java.util.function.Consumer;

/** Stand-in for the host's callback of an asynchronous action. */
public interface ActionListener<T> {
  void onResponse(T response);

  void onFailure(Exception e);

  /** A listener whose response consumer's exceptions go to the failure consumer. */
  static <T> ActionListener<T> wrap(
      CheckedConsumer<T, ? extends Exception> onResponse, Consumer<Exception> onFailure) {
    return new ActionListener<>() {
      @Override
      public void onResponse(T response) {
        try {
          onResponse.accept(response);
        } catch (Exception e) {
          onFailure.accept(e);
        }
      }

      @Override
      public void onFailure(Exception e) {
        onFailure.accept(e);
      }
    };
  }
}
