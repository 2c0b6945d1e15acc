package io.skylite.core.cluster.routing;

import io.skylite.core.index.shard.ShardId;

/** Stand-in for the host's placement of a shard copy; a null node means unassigned. */
public record ShardRouting(ShardId shardId, String currentNodeId) {}
