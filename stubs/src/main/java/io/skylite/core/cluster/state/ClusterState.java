package io.skylite.core.cluster.state;

import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.routing.ShardsIterator;
import io.skylite.core.index.Index;
import io.skylite.core.index.IndexNotFoundException;
import io.skylite.core.index.shard.ShardId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Stand-in for the host's cluster state: the one node, its indices, and a routing table of one
 * primary shard per index on that node. No blocks are ever set.
 */
public final class ClusterState {
  private final String localNodeId;
  private final SortedSet<String> indices;

  public ClusterState(String localNodeId, Collection<String> indices) {
    this.localNodeId = localNodeId;
    this.indices = new TreeSet<>(indices);
  }

  /** The names of the indices, sorted. */
  public SortedSet<String> indices() {
    return indices;
  }

  public RoutingTable routingTable() {
    return new RoutingTable();
  }

  public Blocks blocks() {
    return new Blocks();
  }

  private ShardRouting primary(String index) {
    if (!indices.contains(index)) {
      throw new IndexNotFoundException(index);
    }
    return new ShardRouting(new ShardId(new Index(index), 0), localNodeId);
  }

  /** Where the shards are. */
  public final class RoutingTable {
    public ShardsIterator allShards(String[] indices) {
      List<ShardRouting> shards = new ArrayList<>();
      for (String index : indices) {
        shards.add(primary(index));
      }
      return new ShardsIterator(shards);
    }

    public IndexRoutingTable index(String index) {
      return new IndexRoutingTable(primary(index));
    }
  }

  /** The shards of one index. */
  public record IndexRoutingTable(ShardRouting primary) {
    public ShardsIterator randomAllActiveShardsIt() {
      return new ShardsIterator(List.of(primary));
    }
  }

  /** The blocks in force: none. */
  public static final class Blocks {
    public ClusterBlockException globalBlockedException(ClusterBlockLevel level) {
      return null;
    }

    public ClusterBlockException indicesBlockedException(
        ClusterBlockLevel level, String[] indices) {
      return null;
    }
  }
}
