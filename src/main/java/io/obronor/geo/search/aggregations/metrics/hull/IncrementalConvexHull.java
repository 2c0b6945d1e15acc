package io.obronor.geo.search.aggregations.metrics.hull;

import java.util.Arrays;

import org.apache.lucene.util.IntroSorter;

/**
 * Maintains the convex hull of a stream of points in bounded memory.
 *
 * <p>Points are buffered up to a small multiple of the vertex budget and folded in by
 * rebuilding, so each flush costs a sort plus a linear hull pass. The hull is held as two
 * monotone chains - the lower half ordered by increasing x, then the upper half ordered by
 * decreasing x - which lets {@link #contains(double, double)} answer in O(log n).
 *
 * <p>Every vertex keeps the identity of the input point that introduced it.
 */
final class IncrementalConvexHull {

    /** Collinear points differ by rounding alone, so tolerance is relative. */
    private static final double RELATIVE_TOLERANCE = 1e-7;

    private static final int PENDING_MULTIPLE = 4;

    private final int maxVertices;
    private final int pendingCapacity;

    // The hull, lower chain then upper chain.
    private double[] x;
    private double[] y;
    private long[] source;
    private int size;

    // Points that arrived since the last flush.
    private double[] pendingX;
    private double[] pendingY;
    private long[] pendingSource;
    private int pendingSize;

    // Scratch reused across flushes so the steady state does not allocate.
    private double[] mergedX = new double[0];
    private double[] mergedY = new double[0];
    private long[] mergedSource = new long[0];
    private boolean reduced;

    private int[] chainIndex = new int[0];

    private final MergedSorter sorter = new MergedSorter();

    /**
     * @param maxVertices the retention budget.
     */
    IncrementalConvexHull(int maxVertices) {
        this.maxVertices = maxVertices;
        this.pendingCapacity = Math.max(16, maxVertices * PENDING_MULTIPLE);

        int initial = Math.min(16, pendingCapacity);
        this.x = new double[initial];
        this.y = new double[initial];
        this.source = new long[initial];
        this.pendingX = new double[initial];
        this.pendingY = new double[initial];
        this.pendingSource = new long[initial];
    }

    int size() {
        flush();
        return size;
    }

    double x(int vertex) {
        return x[vertex];
    }

    double y(int vertex) {
        return y[vertex];
    }

    long source(int vertex) {
        return source[vertex];
    }

    boolean isReduced() {
        return reduced;
    }

    /** Empties the hull, keeping its storage and the reduced flag: a cut hull stays cut. */
    void clear() {
        size = 0;
        pendingSize = 0;
    }

    /**
     * Adds a point. Points on or inside the current hull are dropped without buffering, so
     * a dense interior costs one containment test rather than a slot of the buffer.
     */
    void add(double px, double py, long origin) {
        if (size >= 3 && contains(px, py)) {
            return;
        }
        if (pendingSize == pendingX.length) {
            growPending();
        }
        pendingX[pendingSize] = px;
        pendingY[pendingSize] = py;
        pendingSource[pendingSize] = origin;
        pendingSize++;

        if (pendingSize >= Math.min(pendingCapacity, Math.max(32, size * 2))) {
            flush();
        }
    }

    /** Folds the buffered points into the hull. */
    private void flush() {
        if (pendingSize == 0) {
            return;
        }
        int total = size + pendingSize;
        if (mergedX.length < total) {
            mergedX = new double[total];
            mergedY = new double[total];
            mergedSource = new long[total];
        }

        System.arraycopy(x, 0, mergedX, 0, size);
        System.arraycopy(y, 0, mergedY, 0, size);
        System.arraycopy(source, 0, mergedSource, 0, size);
        System.arraycopy(pendingX, 0, mergedX, size, pendingSize);
        System.arraycopy(pendingY, 0, mergedY, size, pendingSize);
        System.arraycopy(pendingSource, 0, mergedSource, size, pendingSize);

        pendingSize = 0;
        rebuild(total);
    }

    /** Recomputes the hull from the merged scratch, already the hull plus the new points. */
    private void rebuild(int total) {
        sorter.sort(0, total);

        // Identical points would otherwise make the chains degenerate: the lower and upper
        // hulls meet at both ends, and the doubled endpoint shows up as a duplicate vertex.
        int distinct = 0;
        for (int i = 0; i < total; i++) {
            if (distinct > 0 && mergedX[i] == mergedX[distinct - 1] && mergedY[i] == mergedY[distinct - 1]) {
                continue;
            }
            mergedX[distinct] = mergedX[i];
            mergedY[distinct] = mergedY[i];
            mergedSource[distinct] = mergedSource[i];
            distinct++;
        }

        if (distinct <= 2) {
            grow(distinct);
            System.arraycopy(mergedX, 0, x, 0, distinct);
            System.arraycopy(mergedY, 0, y, 0, distinct);
            System.arraycopy(mergedSource, 0, source, 0, distinct);
            size = distinct;
            return;
        }

        // Andrew's monotone chain over the sorted range.
        int capacity = 2 * distinct + 1;
        if (chainIndex.length < capacity) {
            chainIndex = new int[capacity];
        }
        int chain = 0;

        // Lower chain.
        for (int i = 0; i < distinct; i++) {
            while (chain >= 2 && turnsRight(chainIndex[chain - 2], chainIndex[chain - 1], i)) {
                chain--;
            }
            chainIndex[chain++] = i;
        }
        // Upper chain, stopping short of the join point so it is not emitted twice.
        int lowerFloor = chain + 1;
        for (int i = distinct - 2; i >= 0; i--) {
            while (chain >= lowerFloor && turnsRight(chainIndex[chain - 2], chainIndex[chain - 1], i)) {
                chain--;
            }
            chainIndex[chain++] = i;
        }
        size = chain - 1;

        grow(size);
        for (int i = 0; i < size; i++) {
            int at = chainIndex[i];
            x[i] = mergedX[at];
            y[i] = mergedY[at];
            source[i] = mergedSource[at];
        }

        // A run of collinear points collapses to two endpoints.
        if (size < 3) {
            collapseToSegment(distinct);
        }
        if (size > maxVertices) {
            reduceToBudget();
        }
    }

    /** True when (c) is not strictly left of the ray from (a) through (b). */
    private boolean turnsRight(int a, int b, int c) {
        return cross(mergedX[a], mergedY[a], mergedX[b], mergedY[b], mergedX[c], mergedY[c]) <= 0;
    }

    /** Collapses a collinear point set to its endpoints, deduplicated. */
    private void collapseToSegment(int distinct) {
        boolean single = mergedX[0] == mergedX[distinct - 1] && mergedY[0] == mergedY[distinct - 1];
        grow(single ? 1 : 2);
        x[0] = mergedX[0];
        y[0] = mergedY[0];
        source[0] = mergedSource[0];
        if (single) {
            size = 1;
            return;
        }
        x[1] = mergedX[distinct - 1];
        y[1] = mergedY[distinct - 1];
        source[1] = mergedSource[distinct - 1];
        size = 2;
    }

    /**
     * Removes the lowest-area vertices until the hull fits its budget. The chord that spans the
     * removed run replaces them, so the reduced hull is always contained in the true one.
     */
    private void reduceToBudget() {
        int excess = size - maxVertices;

        double[] areas = new double[size];
        for (int i = 0; i < size; i++) {
            int before = (i == 0) ? size - 1 : i - 1;
            int after = (i + 1 == size) ? 0 : i + 1;
            areas[i] = Math.abs(cross(x[before], y[before], x[i], y[i], x[after], y[after]));
        }

        // Selecting by threshold over the original areas keeps the choice order-free.
        double[] ranked = areas.clone();
        Arrays.sort(ranked);
        double threshold = ranked[excess];

        int above = 0;
        for (int i = 0; i < size; i++) {
            if (areas[i] > threshold) {
                above++;
            }
        }
        int allowedAtThreshold = maxVertices - above;

        int write = 0;
        int spent = 0;
        for (int read = 0; read < size; read++) {
            boolean keep = areas[read] > threshold || (areas[read] == threshold && spent < allowedAtThreshold);
            if (areas[read] == threshold && keep) {
                spent++;
            }
            if (keep == false) {
                continue;
            }
            x[write] = x[read];
            y[write] = y[read];
            source[write] = source[read];
            write++;
        }
        size = write;
        reduced = true;
    }

    /** True when the point lies on or inside the hull, within rounding noise. */
    private boolean contains(double px, double py) {
        if (orientation(x[0], y[0], x[1], y[1], px, py) < 0) {
            return false;
        }
        if (orientation(x[0], y[0], x[size - 1], y[size - 1], px, py) > 0) {
            return false;
        }
        // Binary search the fan around vertex 0 for the wedge that holds the point.
        int low = 1;
        int high = size - 1;
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (orientation(x[0], y[0], x[mid], y[mid], px, py) >= 0) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return orientation(x[low], y[low], x[low + 1], y[low + 1], px, py) >= 0;
    }

    /** 1 for counter-clockwise, -1 for clockwise, 0 within rounding noise of collinear. */
    private static int orientation(double ax, double ay, double bx, double by, double cx, double cy) {
        double turn = cross(ax, ay, bx, by, cx, cy);
        double tolerance = RELATIVE_TOLERANCE * (Math.abs(bx - ax) + Math.abs(by - ay)) * (Math.abs(cx - ax) + Math.abs(cy - ay));
        if (turn > tolerance) {
            return 1;
        }
        if (turn < -tolerance) {
            return -1;
        }
        return 0;
    }

    /** Twice the signed area of the triangle (a, b, c). */
    private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    private void grow(int needed) {
        if (x.length >= needed) {
            return;
        }
        x = Arrays.copyOf(x, needed);
        y = Arrays.copyOf(y, needed);
        source = Arrays.copyOf(source, needed);
    }

    private void growPending() {
        int capacity = Math.min(pendingCapacity, Math.max(16, pendingX.length * 2));
        pendingX = Arrays.copyOf(pendingX, capacity);
        pendingY = Arrays.copyOf(pendingY, capacity);
        pendingSource = Arrays.copyOf(pendingSource, capacity);
    }

    /** Sorts the merged coordinates by x then y, carrying the source identity along. */
    private final class MergedSorter extends IntroSorter {

        private double pivotX;
        private double pivotY;

        @Override
        protected int compare(int i, int j) {
            return mergedX[i] != mergedX[j] ? Double.compare(mergedX[i], mergedX[j]) : Double.compare(mergedY[i], mergedY[j]);
        }

        @Override
        protected void swap(int i, int j) {
            double tx = mergedX[i];
            mergedX[i] = mergedX[j];
            mergedX[j] = tx;
            double ty = mergedY[i];
            mergedY[i] = mergedY[j];
            mergedY[j] = ty;
            long ts = mergedSource[i];
            mergedSource[i] = mergedSource[j];
            mergedSource[j] = ts;
        }

        @Override
        protected void setPivot(int i) {
            pivotX = mergedX[i];
            pivotY = mergedY[i];
        }

        @Override
        protected int comparePivot(int j) {
            return pivotX != mergedX[j] ? Double.compare(pivotX, mergedX[j]) : Double.compare(pivotY, mergedY[j]);
        }
    }
}
