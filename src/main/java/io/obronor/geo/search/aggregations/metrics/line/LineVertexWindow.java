/*
 * Collects encoded vertices with their sort keys for many buckets and reduces each bucket's slab
 * on its own once it fills. add grows the shared arrays through ensureBucket, counts the
 * occurrence, applies the TRUNCATE frontier and appends, calling reduce first when the slab is at
 * capacity; build runs one last reduce and copies the survivors out. reduce copies the slab into
 * scratch arrays, sorts only the entries added since the previous reduce, merges them with the
 * already sorted prefix, applies the policy and writes the result back. The scratch arrays are
 * shared by all buckets and hold meaningful data only during one reduce call.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.common.lease.Releasable;
import io.skylite.common.lease.Releasables;
import io.skylite.core.common.util.BigArrays;
import io.skylite.core.common.util.DoubleArray;
import io.skylite.core.common.util.IntArray;
import io.skylite.core.common.util.LongArray;

import org.apache.lucene.util.IntroSorter;

/**
 * Per-bucket running vertex collector with sort-key-aware reduction.
 *
 * All buckets share the same BigArrays instances, with vertex slots indexed via
 * {@code bucket * capacity + slot}. When a bucket's slots fill, it is reduced to
 * {@code budget} vertices in place — the other buckets' data is never touched.
 *
 * Two reduce policies:
 *   - TRUNCATE: the occurrences are sorted by sort key first, so the kept vertices are
 *     the first/last by sort key overall; occurrences beyond the bucket's frontier are
 *     rejected at collect time.
 *   - SIMPLIFY: the occurrences are sorted by sort key, then the simplifier reduces
 *     them to the target.
 */
public final class LineVertexWindow implements Releasable {

    /** Reduce a bucket once it holds capacity = budget * OVERSAMPLE vertices. */
    public static final int OVERSAMPLE = 2;

    private final BigArrays bigArrays;
    private final LineOverflowPolicy policy;
    private final LineSimplifier simplifier;
    private final boolean ascending;
    private final int budget;
    /**
     * Slots per bucket; with budget 3 a bucket holds 6 occurrences before its first reduce, which
     * leaves 3, so each later reduce follows 3 more adds.
     */
    private final int capacity;

    private LongArray vertices;
    private LongArray sortKeys;
    private IntArray lengths;
    /**
     * Per bucket, how many leading slots are known to be ascending by key; reduce sets it to its
     * result, and slots written by add after that form the unsorted tail.
     */
    private IntArray sortedPrefixes;
    /**
     * Counts every add, including ones the frontier rejects, so it can exceed the number of stored
     * vertices.
     */
    private LongArray totals;
    /**
     * TRUNCATE only: a per-bucket key bound beyond which add drops occurrences; it stays null
     * under SIMPLIFY, which is how add and ensureBucket tell the policies apart.
     */
    private LongArray thresholds;

    // SIMPLIFY only: per bucket budget slots of survivor areas and one removed ceiling.
    private DoubleArray survivorAreas;
    private DoubleArray removedCeilings;

    private long bucketCount;

    // Bucket-local scratch (sized capacity; only the first `length` entries are valid).
    private long[] workVertices;
    private long[] workKeys;
    private long[] spareVertices;
    private long[] spareKeys;
    private double[] workAreas;
    private double[] spareAreas;

    private final KeySorter sorter = new KeySorter();

    public LineVertexWindow(
        BigArrays bigArrays,
        VertexEncoding encoding,
        LineOverflowPolicy policy,
        boolean ascending,
        int budget
    ) {
        this.bigArrays = bigArrays;
        this.policy = policy;
        this.ascending = ascending;
        this.budget = budget;
        this.capacity = budget * OVERSAMPLE;
        this.simplifier = new LineSimplifier(encoding);

        boolean success = false;
        try {
            vertices = bigArrays.newLongArray(0, false);
            sortKeys = bigArrays.newLongArray(0, false);
            // Counters are zero-filled so a new bucket starts empty; vertex and key slots are not,
            // since only slots below a bucket's length are ever read.
            lengths = bigArrays.newIntArray(0, true);
            sortedPrefixes = bigArrays.newIntArray(0, true);
            totals = bigArrays.newLongArray(0, true);
            if (policy == LineOverflowPolicy.TRUNCATE) {
                thresholds = bigArrays.newLongArray(0, false);
            } else {
                survivorAreas = bigArrays.newDoubleArray(0, false);
                removedCeilings = bigArrays.newDoubleArray(0, true);
            }
            // Scratch is allocated once at capacity, the most a bucket can hold when it is
            // reduced.
            workVertices = new long[capacity];
            workKeys = new long[capacity];
            spareVertices = new long[capacity];
            spareKeys = new long[capacity];
            if (policy == LineOverflowPolicy.SIMPLIFY) {
                workAreas = new double[capacity];
                spareAreas = new double[capacity];
            }
            success = true;
        } finally {
            if (success == false) {
                close();
            }
        }
    }

    /** Collects one vertex occurrence. TRUNCATE occurrences beyond the frontier are ignored. */
    public void add(long bucket, long vertex, long sortKey) {
        ensureBucket(bucket);
        // Counted before the frontier check, so rejected occurrences still show up in totalCount.
        totals.increment(bucket, 1);
        if (thresholds != null) {
            long threshold = thresholds.get(bucket);
            // Ascending with threshold 3, key 5 is dropped and key 3 is kept; a key equal to the
            // frontier is accepted.
            if (ascending ? sortKey > threshold : sortKey < threshold) {
                return;
            }
        }
        int length = lengths.get(bucket);
        // A full slab is reduced to budget before appending, so a slot is free for the new
        // occurrence.
        if (length == capacity) {
            length = reduce(bucket, budget);
        }
        // With capacity 6, slot 4 of bucket 2 lands at offset 16.
        long offset = bucket * capacity + length;
        vertices.set(offset, vertex);
        sortKeys.set(offset, sortKey);
        lengths.set(bucket, length + 1);
    }

    /** Total number of collected occurrences, independent of any reduce or frontier. */
    public long totalCount(long bucket) {
        return bucket < bucketCount ? totals.get(bucket) : 0;
    }

    /** The bucket's vertices sorted by sort key, reduced to at most {@code budget}. */
    public LineVertices build(long bucket) {
        if (bucket >= bucketCount) {
            return null;
        }
        // Reduces the stored slab in place, so build also updates the bucket's length, sorted
        // prefix and TRUNCATE frontier.
        int length = reduce(bucket, budget);
        if (length == 0) {
            return null;
        }
        long base = bucket * capacity;
        long[] outVertices = new long[length];
        long[] outKeys = new long[length];
        for (int i = 0; i < length; i++) {
            outVertices[i] = vertices.get(base + i);
            outKeys[i] = sortKeys.get(base + i);
        }
        return new LineVertices(outVertices, outKeys);
    }

    /**
     * Works on a copy in scratch and writes the result back, returning the new length; with
     * TRUNCATE the kept slots stay in ascending key order.
     */
    private int reduce(long bucket, int target) {
        long base = bucket * capacity;
        int length = lengths.get(bucket);
        if (length == 0) {
            return 0;
        }
        int prefix = sortedPrefixes.get(bucket);
        // Areas are carried only under SIMPLIFY, the one policy that allocates workAreas.
        boolean carrying = workAreas != null;

        for (int i = 0; i < length; i++) {
            workVertices[i] = vertices.get(base + i);
            workKeys[i] = sortKeys.get(base + i);
            if (carrying) {
                // Survivors of the previous reduce bring back their stored areas; tail entries
                // added since then get NaN.
                workAreas[i] = i < prefix ? survivorAreas.get(bucket * budget + i) : Double.NaN;
            }
        }

        if (prefix < length) {
            // Only the tail is checked and sorted; entries that arrived in key order skip the
            // sort.
            if (isAscending(workKeys, prefix, length) == false) {
                sorter.sort(prefix, length);
            }
            // With no prefix the sorted tail already fills the scratch, so the merge is skipped.
            if (prefix > 0) {
                mergeRuns(prefix, length);
            }
        }

        int reduced = length;
        if (length > target) {
            // Previous survivor areas are passed only when a prefix exists; the exported areas and
            // the removed ceiling are stored back for this bucket's next reduce.
            if (policy == LineOverflowPolicy.SIMPLIFY) {
                reduced = simplifier.simplify(
                    workVertices,
                    workKeys,
                    length,
                    target,
                    prefix > 0 ? workAreas : null,
                    removedCeilings.get(bucket)
                );
                simplifier.exportAreas(workAreas, reduced);
                removedCeilings.set(bucket, simplifier.removedCeiling());
            } else {
                reduced = target;
                // Scratch is ascending, so ascending keeps the first target entries where they are
                // and descending moves the last ones to the front: keys 1 to 6 with target 3 keep
                // 4, 5, 6.
                if (ascending == false) {
                    System.arraycopy(workVertices, length - target, workVertices, 0, target);
                    System.arraycopy(workKeys, length - target, workKeys, 0, target);
                }
            }
        }

        for (int i = 0; i < reduced; i++) {
            vertices.set(base + i, workVertices[i]);
            sortKeys.set(base + i, workKeys[i]);
        }
        if (carrying) {
            if (reduced == length) {
                // Nothing was removed, so no areas are carried over.
                for (int i = 0; i < reduced; i++) {
                    workAreas[i] = Double.NaN;
                }
            }
            // Areas use a stride of budget per bucket, one slot per survivor.
            long areaBase = bucket * budget;
            for (int i = 0; i < reduced; i++) {
                survivorAreas.set(areaBase + i, workAreas[i]);
            }
        }
        lengths.set(bucket, reduced);
        // The whole result counts as the sorted prefix, so the next reduce sorts only what add
        // appends after it.
        sortedPrefixes.set(bucket, reduced);

        // The frontier is set only when a reduce ends at exactly target; until then the bucket
        // keeps the open bound from ensureBucket. Ascending with kept keys 1, 2, 3 it becomes 3;
        // descending with kept keys 4, 5, 6 it becomes 4.
        if (thresholds != null && reduced == target) {
            // TRUNCATE frontier: the last kept key when ascending, the first when descending.
            thresholds.set(bucket, ascending ? workKeys[reduced - 1] : workKeys[0]);
        }
        return reduced;
    }

    /** Two-pointer merge of the already ascending prefix with the sorted tail. */
    private void mergeRuns(int mid, int length) {
        int left = 0;
        int right = mid;
        int out = 0;
        while (left < mid && right < length) {
            // On equal keys the prefix entry goes first, so older survivors stay ahead of newer
            // occurrences with the same key.
            if (workKeys[left] <= workKeys[right]) {
                copyForMerge(left++, out++);
            } else {
                copyForMerge(right++, out++);
            }
        }
        while (left < mid) {
            copyForMerge(left++, out++);
        }
        while (right < length) {
            copyForMerge(right++, out++);
        }
        // The merged result sits in the spare arrays, so the fields are swapped rather than copied
        // back; later code and the sorter read whichever arrays the fields now point to.
        long[] keys = workKeys;
        long[] verts = workVertices;
        workKeys = spareKeys;
        workVertices = spareVertices;
        spareKeys = keys;
        spareVertices = verts;
        if (workAreas != null) {
            double[] areas = workAreas;
            workAreas = spareAreas;
            spareAreas = areas;
        }
    }

    private void copyForMerge(int from, int to) {
        spareKeys[to] = workKeys[from];
        spareVertices[to] = workVertices[from];
        if (workAreas != null) {
            spareAreas[to] = workAreas[from];
        }
    }

    private static boolean isAscending(long[] keys, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            if (keys[i] < keys[i - 1]) {
                return false;
            }
        }
        return true;
    }

    private void ensureBucket(long bucket) {
        if (bucket < bucketCount) {
            return;
        }
        long required = bucket + 1;
        // Storage for every bucket up to the requested one is grown at once, so adding bucket 5
        // first also sizes buckets 0 to 4.
        vertices = bigArrays.grow(vertices, required * capacity);
        sortKeys = bigArrays.grow(sortKeys, required * capacity);
        if (survivorAreas != null) {
            survivorAreas = bigArrays.grow(survivorAreas, required * budget);
            removedCeilings = bigArrays.grow(removedCeilings, required);
        }
        lengths = bigArrays.grow(lengths, required);
        sortedPrefixes = bigArrays.grow(sortedPrefixes, required);
        totals = bigArrays.grow(totals, required);
        if (thresholds != null) {
            // New frontier slots, from the old size to the grown size (which may exceed required),
            // get the extreme key so nothing is rejected before the first full reduce.
            long previous = thresholds.size();
            thresholds = bigArrays.grow(thresholds, required);
            thresholds.fill(previous, thresholds.size(), ascending ? Long.MAX_VALUE : Long.MIN_VALUE);
        }
        bucketCount = required;
    }

    @Override
    public void close() {
        Releasables.close(vertices, sortKeys, lengths, sortedPrefixes, totals, thresholds, survivorAreas, removedCeilings);
    }

    /** Sorts the key, vertex and area columns together on their shared array positions. */
    private final class KeySorter extends IntroSorter {

        private long pivot;

        @Override
        protected int compare(int i, int j) {
            return Long.compare(workKeys[i], workKeys[j]);
        }

        @Override
        protected void swap(int i, int j) {
            long key = workKeys[i];
            workKeys[i] = workKeys[j];
            workKeys[j] = key;
            long vertex = workVertices[i];
            workVertices[i] = workVertices[j];
            workVertices[j] = vertex;
            if (workAreas != null) {
                double area = workAreas[i];
                workAreas[i] = workAreas[j];
                workAreas[j] = area;
            }
        }

        @Override
        protected void setPivot(int i) {
            pivot = workKeys[i];
        }

        @Override
        protected int comparePivot(int j) {
            return Long.compare(pivot, workKeys[j]);
        }
    }

    /**
     * Parallel arrays: sortKeys[i] is the key of vertices[i].
     */
    public record LineVertices(long[] vertices, long[] sortKeys) {}
}
