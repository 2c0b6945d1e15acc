package io.skylite.common;

/** Stand-in for the host's function that may throw a checked exception. */
@FunctionalInterface
public interface CheckedFunction<T, R, E extends Exception> {
  R apply(T t) throws E;
}
