package io.skylite.core.cluster.service;

import io.skylite.core.cluster.state.ClusterState;
import java.util.Collection;
import java.util.function.Supplier;

/** Stand-in for the host's holder of the current cluster state, built from the node's indices. */
public class ClusterService {
  private final String localNodeId;
  private final Supplier<Collection<String>> indices;

  public ClusterService(String localNodeId, Supplier<Collection<String>> indices) {
    this.localNodeId = localNodeId;
    this.indices = indices;
  }

  public ClusterState state() {
    return new ClusterState(localNodeId, indices.get());
  }
}
