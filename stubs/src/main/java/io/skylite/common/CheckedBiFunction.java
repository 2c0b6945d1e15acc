package io.skylite.common;

/** Stand-in for the host's two-argument function that may throw a checked exception. */
@FunctionalInterface
public interface CheckedBiFunction<T, U, R, E extends Exception> {
  R apply(T t, U u) throws E;
}
