package io.skylite.core.cluster.routing;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the host's list of shard copies to try or to visit. */
public class ShardsIterator implements Iterable<ShardRouting> {
  private final List<ShardRouting> shards;

  public ShardsIterator(List<ShardRouting> shards) {
    this.shards = shards;
  }

  public int size() {
    return shards.size();
  }

  @Override
  public Iterator<ShardRouting> iterator() {
    return shards.iterator();
  }
}
