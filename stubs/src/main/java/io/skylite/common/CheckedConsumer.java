package io.skylite.common;

/** Stand-in for the host's consumer that may throw a checked exception. */
@FunctionalInterface
public interface CheckedConsumer<T, E extends Exception> {
  void accept(T t) throws E;
}
