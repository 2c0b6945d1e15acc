package io.obronor.geo.planning;

/** Travel cost between two location indices (see {@link PlanSpec}), or {@link #UNREACHABLE}. */
@FunctionalInterface
public interface CostMatrix {

    /** Cost of going directly from {@code fromIndex} to {@code toIndex}. */
    long cost(int fromIndex, int toIndex);

    /** Sentinel for "no edge". */
    long UNREACHABLE = Long.MAX_VALUE;
}
