package io.skylite.common.collect;

/** Stand-in for the host's pair of values. */
public record Tuple<V1, V2>(V1 v1, V2 v2) {}
