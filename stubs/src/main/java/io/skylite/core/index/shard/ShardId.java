package io.skylite.core.index.shard;

import io.skylite.core.index.Index;

/** Stand-in for the host's shard address: an index and a shard number. */
public record ShardId(Index index, int id) {
  public Index getIndex() {
    return index;
  }

  public String getIndexName() {
    return index.getName();
  }
}
