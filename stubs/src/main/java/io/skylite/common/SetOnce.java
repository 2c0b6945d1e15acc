package io.skylite.common;

import java.util.concurrent.atomic.AtomicReference;

/** Stand-in for the host's holder of a value that may be set once; null until then. */
public final class SetOnce<T> {
  private final AtomicReference<Object> value = new AtomicReference<>(SetOnce.class);

  public void set(T value) {
    if (!this.value.compareAndSet(SetOnce.class, value)) {
      throw new IllegalStateException("The object cannot be set twice!");
    }
  }

  @SuppressWarnings("unchecked")
  public T get() {
    Object v = value.get();
    return v == SetOnce.class ? null : (T) v;
  }
}
