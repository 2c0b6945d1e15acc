package io.obronor.geo.search.aggregations.metrics.line;

import java.util.List;

/**
 * Assembles one line from sorted per-leaf runs with a k-way merge:
 * <ul>
 *   <li>{@link LineOverflowPolicy#TRUNCATE} stops drawing at the budget. Descending order drains
 *       each run from its tail and reverses the result at the end.
 *   <li>{@link LineOverflowPolicy#SIMPLIFY} merges everything, simplifying back to the budget
 *       whenever the buffer of twice the budget fills and once more at the end.
 * </ul>
 */
public final class LineMerger {

    private LineMerger() {
    }

    /**
     * @param vertexRuns one run per leaf, each in sort order
     * @param keyRuns the matching sort keys, index for index
     * @param budget the maximum vertex count
     * @param policy the overflow policy
     * @param ascending the effective sort direction
     * @param encoding how vertices are encoded, which decides what simplification measures
     * @return the assembled line, or {@code null} when nothing was collected
     */
    public static LineVertexWindow.LineVertices merge(
            List<long[]> vertexRuns,
            List<long[]> keyRuns,
            int budget,
            LineOverflowPolicy policy,
            boolean ascending,
            VertexEncoding encoding
    ) {
        int runCount = vertexRuns.size();
        if (runCount == 0) {
            return null;
        }
        // A single run has nothing to interleave; it only needs reducing to the budget.
        if (runCount == 1) {
            long[] vertices = vertexRuns.get(0);
            if (vertices.length == 0) {
                return null;
            }
            return reduceSingleRun(vertices, keyRuns.get(0), budget, policy, ascending, encoding);
        }

        boolean truncating = (policy == LineOverflowPolicy.TRUNCATE);
        // Descending TRUNCATE keeps the largest keys, which are the last of each run, so draw from
        // the tails and flip at the end. SIMPLIFY always merges forward.
        boolean backwards = truncating && !ascending;
        // TRUNCATE stops at the budget; SIMPLIFY buffers up to twice the budget before simplifying.
        int limit = truncating ? budget : budget * LineVertexWindow.OVERSAMPLE;

        int[] cursors = new int[runCount];
        int[] heap = new int[runCount];
        int heapSize = 0;
        for (int run = 0; run < runCount; run++) {
            if (keyRuns.get(run).length == 0) {
                continue;
            }
            cursors[run] = backwards ? keyRuns.get(run).length - 1 : 0;
            heap[heapSize++] = run;
        }
        if (heapSize == 0) {
            return null;
        }
        // Heapify the runs by their current key.
        for (int i = (heapSize >>> 1) - 1; i >= 0; i--) {
            siftDown(heap, heapSize, i, cursors, keyRuns, backwards);
        }

        LineSimplifier simplifier = truncating ? null : new LineSimplifier(encoding);

        long[] outVertices = new long[limit];
        long[] outKeys = new long[limit];
        int length = 0;
        while (heapSize > 0) {
            if (length == limit) {
                if (truncating) {
                    break;
                }
                length = simplifier.simplify(outVertices, outKeys, length, budget);
            }
            int run = heap[0];
            int cursor = cursors[run];
            outVertices[length] = vertexRuns.get(run)[cursor];
            outKeys[length] = keyRuns.get(run)[cursor];
            length++;

            int next = backwards ? cursor - 1 : cursor + 1;
            if (next < 0 || next >= keyRuns.get(run).length) {
                heapSize--;
                heap[0] = heap[heapSize];
            } else {
                cursors[run] = next;
            }
            if (heapSize > 0) {
                siftDown(heap, heapSize, 0, cursors, keyRuns, backwards);
            }
        }

        if (truncating) {
            if (backwards) {
                reverse(outVertices, outKeys, length);
            }
        } else if (length > budget) {
            length = simplifier.simplify(outVertices, outKeys, length, budget);
        }

        return new LineVertexWindow.LineVertices(trim(outVertices, length), trim(outKeys, length));
    }

    /**
     * Returns a single run as is when it fits the budget, otherwise truncates or simplifies it.
     */
    private static LineVertexWindow.LineVertices reduceSingleRun(
            long[] vertices, long[] keys, int budget, LineOverflowPolicy policy, boolean ascending, VertexEncoding encoding
    ) {
        if (vertices.length <= budget) {
            return new LineVertexWindow.LineVertices(vertices, keys);
        }
        if (policy == LineOverflowPolicy.TRUNCATE) {
            int from = ascending ? 0 : vertices.length - budget;
            long[] outVertices = new long[budget];
            long[] outKeys = new long[budget];
            System.arraycopy(vertices, from, outVertices, 0, budget);
            System.arraycopy(keys, from, outKeys, 0, budget);
            return new LineVertexWindow.LineVertices(outVertices, outKeys);
        }
        // Simplification works in place, so it runs on copies of the caller's arrays.
        long[] outVertices = vertices.clone();
        long[] outKeys = keys.clone();
        LineSimplifier simplifier = new LineSimplifier(encoding);
        int length = simplifier.simplify(outVertices, outKeys, outVertices.length, budget);
        return new LineVertexWindow.LineVertices(trim(outVertices, length), trim(outKeys, length));
    }

    private static long[] trim(long[] values, int length) {
        if (values.length == length) {
            return values;
        }
        long[] trimmed = new long[length];
        System.arraycopy(values, 0, trimmed, 0, length);
        return trimmed;
    }

    /** Flips a line that was gathered from the tails. */
    private static void reverse(long[] vertices, long[] keys, int length) {
        int head = 0;
        int tail = length - 1;
        while (head < tail) {
            long vertex = vertices[head];
            vertices[head] = vertices[tail];
            vertices[tail] = vertex;
            long key = keys[head];
            keys[head] = keys[tail];
            keys[tail] = key;
            head++;
            tail--;
        }
    }

    private static void siftDown(int[] heap, int heapSize, int from, int[] cursors, List<long[]> keyRuns, boolean backwards) {
        int parent = from;
        int run = heap[parent];
        long key = keyRuns.get(run)[cursors[run]];
        while (true) {
            int child = (parent << 1) + 1;
            if (child >= heapSize) {
                break;
            }
            int right = child + 1;
            if (right < heapSize && precedes(keyOf(heap[right], cursors, keyRuns), keyOf(heap[child], cursors, keyRuns), backwards)) {
                child = right;
            }
            if (precedes(key, keyOf(heap[child], cursors, keyRuns), backwards)
                    || keyOf(heap[child], cursors, keyRuns) == key) {
                break;
            }
            heap[parent] = heap[child];
            parent = child;
        }
        heap[parent] = run;
    }

    private static long keyOf(int run, int[] cursors, List<long[]> keyRuns) {
        return keyRuns.get(run)[cursors[run]];
    }

    private static boolean precedes(long a, long b, boolean backwards) {
        return backwards ? a > b : a < b;
    }
}
