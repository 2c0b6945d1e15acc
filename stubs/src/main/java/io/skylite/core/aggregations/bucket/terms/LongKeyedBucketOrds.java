package io.skylite.core.aggregations.bucket.terms;

import io.skylite.common.lease.Releasable;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.common.util.BigArrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's map of (owning bucket ordinal, long key) to a bucket ordinal. Ordinals are
 * dense across all owners, in the order the keys were added.
 */
public class LongKeyedBucketOrds implements Releasable {
  private record Key(long owningOrd, long value) {}

  private final Map<Key, Long> ords = new HashMap<>();
  private final Map<Long, List<long[]>> byOwner = new HashMap<>();

  public static LongKeyedBucketOrds build(BigArrays bigArrays, CardinalityUpperBound cardinality) {
    return new LongKeyedBucketOrds();
  }

  /** The ordinal of the key, or -1. */
  public long find(long owningOrd, long value) {
    return ords.getOrDefault(new Key(owningOrd, value), -1L);
  }

  /** Adds the key: its new ordinal, or {@code -1 - ordinal} when it was already there. */
  public long add(long owningOrd, long value) {
    Long existing = ords.putIfAbsent(new Key(owningOrd, value), (long) ords.size());
    if (existing != null) {
      return -1 - existing;
    }
    long ord = ords.size() - 1;
    byOwner.computeIfAbsent(owningOrd, o -> new ArrayList<>()).add(new long[] {ord, value});
    return ord;
  }

  public long bucketsInOrd(long owningOrd) {
    return byOwner.getOrDefault(owningOrd, List.of()).size();
  }

  /** The (ordinal, key) pairs of one owner, in the order they were added. */
  public BucketOrdsEnum ordsEnum(long owningOrd) {
    List<long[]> entries = byOwner.getOrDefault(owningOrd, List.of());
    return new BucketOrdsEnum() {
      private int at = -1;

      @Override
      public boolean next() {
        return ++at < entries.size();
      }

      @Override
      public long ord() {
        return entries.get(at)[0];
      }

      @Override
      public long value() {
        return entries.get(at)[1];
      }
    };
  }

  @Override
  public void close() {}

  /** Walks the buckets of one owner. */
  public interface BucketOrdsEnum {
    boolean next();

    long ord();

    long value();
  }
}
