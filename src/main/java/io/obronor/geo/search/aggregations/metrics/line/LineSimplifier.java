package io.obronor.geo.search.aggregations.metrics.line;

/**
 * Reduces a line to a target number of vertices with the Visvalingam-Whyatt method: repeatedly
 * remove the interior vertex with the smallest effective area (see
 * {@link VertexEncoding#effectiveArea}) until the line fits. The endpoints are always kept.
 * Works in place on the vertex and sort key arrays.
 */
public final class LineSimplifier {

    private final VertexEncoding encoding;

    private int[] prev = new int[0];
    private int[] next = new int[0];
    private double[] area = new double[0];

    /** The largest area removed by the last run, read back through {@link #removedCeiling}. */
    private double lastRemovedCeiling;

    /** The areas of the surviving vertices as the last run left them. */
    private double[] survivorAreas = new double[0];

    /** A min-heap of the still-interior vertices, ordered by area with the vertex index as the tiebreak. */
    private int[] heap = new int[0];
    private int[] heapSlot = new int[0];
    private int heapSize;

    public LineSimplifier(VertexEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * Simplifies the first {@code length} vertices down to at most {@code target}, keeping the
     * sort keys paired with them. A length already at or below the target is returned unchanged.
     *
     * @return the surviving length, which is {@code target} whenever anything was removed
     */
    public int simplify(long[] vertices, long[] sortKeys, int length, int target) {
        return simplify(vertices, sortKeys, length, target, null, 0);
    }

    /**
     * Resumes simplification with the areas carried over from an earlier run (see
     * {@link #exportAreas}) and the ceiling it reached (see {@link #removedCeiling}).
     *
     * <p>A vertex whose carried area, or whose neighbour's carried area, is not a number is priced
     * from its neighbours instead.
     */
    int simplify(long[] vertices, long[] sortKeys, int length, int target, double[] carriedAreas, double priorCeiling) {
        // The line has two ends and simplification never drops them, so this is the smallest a target can be.
        assert target >= 2 : "a line needs both endpoints, so the budget cannot be below 2";
        if (length <= target) {
            return length;
        }
        grow(length);
        seed(vertices, length, carriedAreas);

        // Remove the smallest areas first. The neighbours of each removed vertex are repriced and
        // clamped to at least the largest area removed so far.
        int remaining = length;
        double removedCeiling = priorCeiling;
        while (remaining > target && heapSize > 0) {
            int candidate = heap[0];
            double candidateArea = area[candidate];
            removeRoot();

            int before = prev[candidate];
            int after = next[candidate];
            next[before] = after;
            prev[after] = before;
            remaining--;

            if (candidateArea > removedCeiling) {
                removedCeiling = candidateArea;
            }

            reprice(vertices, before, removedCeiling);
            reprice(vertices, after, removedCeiling);
        }
        lastRemovedCeiling = removedCeiling;

        return compact(vertices, sortKeys);
    }

    private void reprice(long[] vertices, int vertex, double removedCeiling) {
        int before = prev[vertex];
        int after = next[vertex];
        if (before == -1 || after == -1) {
            return;
        }

        double repriced = encoding.effectiveArea(vertices[before], vertices[vertex], vertices[after]);
        if (repriced < removedCeiling) {
            repriced = removedCeiling;
        }
        double previous = area[vertex];
        area[vertex] = repriced;

        // Restore heap order in whichever direction the area moved.
        if (repriced > previous) {
            siftDown(heapSlot[vertex]);
        } else if (repriced < previous) {
            siftUp(heapSlot[vertex]);
        }
    }

    /**
     * The largest area removed, or carried in, by the last call to {@link #simplify}.
     */
    double removedCeiling() {
        return lastRemovedCeiling;
    }

    /** Copies the areas of the first {@code length} survivors of the last run into {@code into}. */
    void exportAreas(double[] into, int length) {
        System.arraycopy(survivorAreas, 0, into, 0, length);
    }

    private void seed(long[] vertices, int length, double[] carriedAreas) {
        for (int i = 0; i < length; i++) {
            prev[i] = i - 1;
            next[i] = i + 1;
            heapSlot[i] = -1;
        }
        next[length - 1] = -1;

        // The ends are pinned by giving them an area no interior vertex can reach.
        area[0] = Double.POSITIVE_INFINITY;
        area[length - 1] = Double.POSITIVE_INFINITY;

        // Every interior area is known before the first removal, so the heap is built once.
        heapSize = 0;
        for (int i = 1; i < length - 1; i++) {
            double carried = carriedAreas == null ? Double.NaN : carriedAreas[i];
            // A carried area is reused only when it and both neighbours' areas are known;
            // otherwise the vertex is priced from its neighbours.
            area[i] = (Double.isNaN(carried) == false)
                    && Double.isNaN(carriedAreas[i - 1]) == false
                    && Double.isNaN(carriedAreas[i + 1]) == false
                    ? carried
                    : encoding.effectiveArea(vertices[i - 1], vertices[i], vertices[i + 1]);
            heap[heapSize] = i;
            heapSlot[i] = heapSize;
            heapSize++;
        }
        for (int slot = (heapSize >>> 1) - 1; slot >= 0; slot--) {
            siftDown(slot);
        }
    }

    /** Packs the survivors to the front, in their original order, with their areas alongside. */
    private int compact(long[] vertices, long[] sortKeys) {
        int write = 0;
        for (int read = 0; read != -1; read = next[read]) {
            vertices[write] = vertices[read];
            sortKeys[write] = sortKeys[read];
            survivorAreas[write] = area[read];
            write++;
        }
        return write;
    }

    private void grow(int length) {
        if (prev.length >= length) {
            return;
        }
        prev = new int[length];
        next = new int[length];
        area = new double[length];
        heap = new int[length];
        heapSlot = new int[length];
        survivorAreas = new double[length];
    }

    /** Smallest area first; ties go to the lower index so the result is deterministic. */
    private boolean precedes(int vertexA, int vertexB) {
        double areaA = area[vertexA];
        double areaB = area[vertexB];
        return areaA < areaB || (areaA == areaB && vertexA < vertexB);
    }

    private void removeRoot() {
        heapSlot[heap[0]] = -1;
        heapSize--;
        if (heapSize > 0) {
            place(heap[heapSize], 0);
            siftDown(0);
        }
    }

    private void siftUp(int slot) {
        int vertex = heap[slot];
        while (slot > 0) {
            int parent = (slot - 1) >>> 1;
            if (precedes(vertex, heap[parent]) == false) {
                break;
            }
            place(heap[parent], slot);
            slot = parent;
        }
        place(vertex, slot);
    }

    private void siftDown(int slot) {
        int vertex = heap[slot];
        while (true) {
            int child = (slot << 1) + 1;
            if (child >= heapSize) {
                break;
            }
            int right = child + 1;
            if (right < heapSize && precedes(heap[right], heap[child])) {
                child = right;
            }
            if (precedes(heap[child], vertex) == false) {
                break;
            }
            place(heap[child], slot);
            slot = child;
        }
        place(vertex, slot);
    }

    private void place(int vertex, int slot) {
        heap[slot] = vertex;
        heapSlot[vertex] = slot;
    }
}
