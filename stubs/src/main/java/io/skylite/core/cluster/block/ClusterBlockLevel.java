package io.skylite.core.cluster.block;

/** Stand-in for the host's kinds of operation that a cluster block can stop. */
public enum ClusterBlockLevel {
  METADATA_READ
}
