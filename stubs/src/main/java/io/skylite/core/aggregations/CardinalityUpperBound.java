package io.skylite.core.aggregations;

/** Stand-in for the host's upper bound of the buckets an aggregator collects into. */
public enum CardinalityUpperBound {
  ONE,
  MANY
}
