/*
 * Builds itineraries from a plan specification and a cost matrix whose place slots are 0 for the
 * origin, k + 1 for stop k, and n + 1 for the end. plan first checks the origin and end, then runs
 * either the fixed pass or an optimized search. The fixed pass schedules stops in input order and
 * skips failures; the optimized search is exact branch‑and‑bound for few resolvable stops,
 * otherwise seeded insertion followed by local search. Every leg goes through step or endStep,
 * which combine matrix cost, profile travel time, the VisitScheduler and the budget checks; whole
 * orders are scored by evaluate and ranked by better. The evaluated counter, and for the exact
 * search bestOrder and bestKey, are mutable instance state that accumulates across calls.
 */
package io.obronor.geo.planning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

/**
 * Composes the parts into itineraries.
 *
 * <h2>Fixed order</h2>
 *
 * <p>Stops keep their order. Each is taken at the earliest feasible moment, and
 * a stop that fails — unreachable, not schedulable, the budget spent, the day
 * past {@code end_by} — is left out and reported with a reason. Stops behind it
 * are still tried.
 *
 * <h2>Optimized order</h2>
 *
 * <p>Up to {@link #EXACT_LIMIT} stops, an <em>exact</em> search over every
 * ordering. Above it, a constructive search improved by insertion, relocation,
 * reversal and exchange; the plan says which method produced it. The objective:
 *
 * <pre>  maximise  the total priority of the stops visited
 *   then    most stops visited
 *   then    earliest finish — at the end when one is named, else the last stop
 *   then    least cost, then least waiting
 *   then    the lowest sequence of stop indices, so a tie has one answer</pre>
 *
 * <p>Candidates are compared by re‑evaluating them from scratch.
 */
public final class Planner {

    /** Up to this many resolvable stops the exact search is chosen (8! = 40320). */
    public static final int EXACT_LIMIT = 8;

    /** Improvement rounds the heuristic permits before it stops. */
    static final int MAX_ROUNDS = 500;

    private final PlanSpec spec;
    private final CostMatrix matrix;
    private final VisitScheduler scheduler;

    /**
     * n counts every stop, unresolved ones included; stop slots in the matrix run from 1 to n.
     */
    private final int n;
    /** The matrix slot of the end, when there is one. */
    private final int endPlace;

    /**
     * Counts fixed‑order steps, search nodes and evaluate calls, and is reported in every Plan,
     * infeasible ones included.
     */
    private long evaluated;

    /**
     * The best order the exact search has found so far, with its ranking key in bestKey. exact
     * resets both before searching.
     */
    private int[] bestOrder;
    private long[] bestKey;

    public Planner(PlanSpec spec, CostMatrix matrix) {
        this.spec = spec;
        this.matrix = matrix;
        // One scheduler serves every step, built from the plan's zone, tolerance and calendars.
        this.scheduler = new VisitScheduler(spec.zone(), spec.toleranceSeconds(), spec.calendars());
        this.n = spec.stops().size();
        // The end takes slot n + 1, after the origin at 0 and the stops at 1..n. The value -1
        // marks its absence, and every matrix lookup with endPlace is guarded by hasEnd.
        this.endPlace = spec.hasEnd() ? n + 1 : -1;
    }

    // ------------------------------------------------------------- one step

    /** One scheduled leg, or the reason it cannot be. */
    private record Step(Plan.Leg leg, ReasonCode reason, String detail) {
        /**
         * A step has succeeded exactly when it carries a leg; a failed step carries a reason and
         * detail instead.
         */
        boolean ok() {
            return leg != null;
        }
    }

    /** A candidate itinerary: the order taken, its legs, the end leg, its value. */
    record Trip(int[] order, List<Plan.Leg> legs, Plan.Leg endLeg, long finish,
                long cost, long waitSeconds, long priority) {
        /**
         * The number of stops visited, used as the second component of the ranking key.
         */
        int count() {
            return order.length;
        }
    }

    // -------------------------------------------------------------- the API

    public Plan plan() {
        PlanSpec.Place origin = spec.origin();
        // An unusable origin makes the whole plan infeasible. NOT_FOUND maps to ORIGIN_NOT_FOUND,
        // and any other unresolved code maps to ORIGIN_NOT_ON_NETWORK.
        if (origin.unresolved() != null) {
            return infeasible(origin.unresolved() == ReasonCode.NOT_FOUND
                            ? ReasonCode.ORIGIN_NOT_FOUND : ReasonCode.ORIGIN_NOT_ON_NETWORK,
                    "the origin cannot be used: " + origin.detail());
        }
        if (spec.hasEnd() && spec.end().unresolved() != null) {
            return infeasible(spec.end().unresolved() == ReasonCode.NOT_FOUND
                            ? ReasonCode.END_NOT_FOUND : ReasonCode.END_NOT_ON_NETWORK,
                    "the end cannot be used: " + spec.end().detail());
        }
        if (spec.hasEnd()) {
            // The plan needs a direct trip from origin to end at the start time with nothing
            // spent. This also guarantees that the empty order evaluates to a trip, which both
            // searches start from.
            Step direct = endStep(0, spec.start(), 0);
            if (!direct.ok()) {
                return infeasible(ReasonCode.END_NOT_REACHABLE_FROM_ORIGIN, direct.detail());
            }
        }
        return switch (spec.order()) {
            case FIXED -> fixed();
            // The limit counts resolvable stops only, since unresolved ones never enter either
            // search.
            case OPTIMIZE -> resolvedStops().length <= EXACT_LIMIT ? optimized(exact(), "exact")
                    : optimized(heuristic(), "heuristic");
        };
    }

    // ------------------------------------------------------------- fixed order

    private Plan fixed() {
        int pos = 0;
        long clock = spec.start();
        long cost = 0;
        List<Plan.Leg> legs = new ArrayList<>();
        List<Plan.Unplanned> unplanned = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            evaluated++;
            // Each stop is tried from the last stop that succeeded, with that stop's finishing
            // clock and running cost.
            Step step = step(pos, clock, cost, k);
            if (!step.ok()) {
                unplanned.add(new Plan.Unplanned(k, step.reason(), step.detail()));
                // A failed stop leaves pos, clock and cost unchanged. With stops A, B, C and B
                // failing, C is tried straight from A.
                continue;
            }
            legs.add(step.leg());
            pos = k + 1;
            // The leg ends when the visit ends, so the next travel departs after the visit.
            clock = step.leg().end();
            cost += step.leg().cost();
        }
        // The end leg starts wherever the last successful stop left off. If it cannot be
        // scheduled, leg() is null and the finish falls back to the last stop's clock.
        Plan.Leg endLeg = spec.hasEnd() ? endStep(pos, clock, cost).leg() : null;
        long finish = endLeg != null ? endLeg.arrive() : clock;
        // A plan is "complete" only when no stop was left out; the two nulls are the infeasibility
        // reason and detail.
        return new Plan(unplanned.isEmpty() ? "complete" : "partial", null, null,
                "fixed", evaluated, List.copyOf(legs), endLeg, List.copyOf(unplanned),
                spec.start(), finish);
    }

    // ---------------------------------------------------------- optimized order

    private Plan optimized(Trip best, String method) {
        // Marks the stops the best trip visits, so every other stop can be explained below.
        boolean[] planned = new boolean[n];
        for (int k : best.order()) {
            planned[k] = true;
        }
        List<Plan.Unplanned> unplanned = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            if (planned[k]) {
                continue;
            }
            PlanSpec.Stop stop = spec.stops().get(k);
            if (stop.unresolved() != null) {
                unplanned.add(new Plan.Unplanned(k, stop.unresolved(), stop.detail()));
                continue;
            }
            // Each left‑out stop is retried alone, straight from the origin at the start time with
            // nothing spent. This separates stops that cannot be scheduled at all from stops that
            // lost out to the chosen set.
            Step alone = step(0, spec.start(), 0, k);
            if (!alone.ok()) {
                unplanned.add(new Plan.Unplanned(k, alone.reason(), alone.detail()));
            } else {
                // The stop fits on its own, so it was displaced by the combination. The message
                // gives its solo arrival time and how many stops were planned.
                unplanned.add(new Plan.Unplanned(k, ReasonCode.DISPLACED, String.format(Locale.ROOT,
                        "fits on its own, arriving %s straight from the origin, but not together with "
                                + "the %d stop%s planned (%s order)",
                        PlanTime.clock(alone.leg().arrive(), spec.zone()), best.count(),
                        best.count() == 1 ? "" : "s", method)));
            }
        }
        return new Plan(unplanned.isEmpty() ? "complete" : "partial", null, null,
                method, evaluated, best.legs(), best.endLeg(), List.copyOf(unplanned),
                spec.start(), best.finish());
    }

    // ------------------------------------------------------------- exact search

    /** Stops a plan can reach at all. */
    private int[] resolvedStops() {
        return IntStream.range(0, n).filter(k -> spec.stops().get(k).unresolved() == null).toArray();
    }

    /** Every ordering of the resolvable stops, branch‑and‑bounded on priority. */
    Trip exact() {
        int[] candidates = resolvedStops();
        // The origin‑only plan is the floor every ordering is compared against.
        bestOrder = new int[0];
        // When reached through plan, the direct origin‑to‑end step has already succeeded, so the
        // empty order evaluates to a trip. Its key is the floor that any non‑empty order must
        // beat.
        bestKey = key(evaluate(bestOrder));
        // The total priority of all candidates: an optimistic bound that the search shrinks as it
        // adds stops.
        long remainingPriority = 0;
        for (int k : candidates) {
            remainingPriority += spec.stops().get(k).priority();
        }
        // The search starts at origin slot 0 with the start clock, nothing spent, and a used flag
        // for every stop index.
        search(0, spec.start(), 0, 0, 0, new boolean[n], new int[0], candidates,
                remainingPriority, candidates.length);
        // Re‑evaluating bestOrder rebuilds its legs and end leg, which the search itself does not
        // keep.
        return evaluate(bestOrder);
    }

    private void search(int pos, long clock, long cost, long wait, long priority,
                        boolean[] used, int[] order, int[] candidates,
                        long remainingPriority, int remainingCount) {
        evaluated++;
        if (order.length > 0) {
            // Every non‑empty prefix is a candidate plan. key returns null when the end cannot be
            // reached from that prefix; the prefix is then not recorded, but the loop below still
            // extends it.
            long[] key = key(pos, clock, cost, wait, priority, order.length);
            if (key != null && better(key, order, bestKey, bestOrder)) {
                bestKey = key;
                // Each node gets a fresh order array (copied below), so keeping the reference
                // keeps a snapshot.
                bestOrder = order;
            }
        }
        // Prune when even every remaining stop could not reach the best key's
        // priority, or match it with as many stops.
        if (priority + remainingPriority < bestKey[0]
                || (priority + remainingPriority == bestKey[0] && order.length + remainingCount < bestKey[1])) {
            // Example: with a best priority of 10, a node at priority 4 with 5 priority left can
            // reach at most 9, so its whole subtree is cut. At equal priority, a branch that
            // cannot reach as many stops is cut too.
            return;
        }
        for (int k : candidates) {
            if (used[k]) {
                continue;
            }
            Step step = step(pos, clock, cost, k);
            if (!step.ok()) {
                // An infeasible step rules out only stop k from here; the other stops are still
                // tried from the same position.
                continue;
            }
            // used is shared through the recursion. It is set before the call and cleared after
            // it, so sibling branches see the correct set.
            used[k] = true;
            int[] next = Arrays.copyOf(order, order.length + 1);
            next[order.length] = k;
            int stopPriority = spec.stops().get(k).priority();
            // The next position is stop k's matrix slot. Clock, cost, wait and priority grow,
            // while the remaining bound and count shrink.
            search(k + 1, step.leg().end(), cost + step.leg().cost(),
                    wait + step.leg().waitSeconds(), priority + stopPriority, used, next,
                    candidates, remainingPriority - stopPriority, remainingCount - 1);
            used[k] = false;
        }
    }

    /**
     * Key layout is [priority, count, finish, total cost, wait], matching key(Trip) and read by
     * better. Finish and cost include the end leg when there is one.
     */
    private long[] key(int pos, long clock, long cost, long wait, long priority, int count) {
        long finish = clock;
        long total = cost;
        if (spec.hasEnd()) {
            Step end = endStep(pos, clock, cost);
            if (!end.ok()) {
                // A prefix from which the end cannot be scheduled has no key.
                return null;
            }
            finish = end.leg().arrive();
            total = total + end.leg().cost();
        }
        return new long[] { priority, count, finish, total, wait };
    }

    private static long[] key(Trip trip) {
        return new long[] { trip.priority(), trip.count(), trip.finish(), trip.cost(), trip.waitSeconds() };
    }

    // -------------------------------------------------------------- heuristic

    /** Order by need, then repair with insertion and relocation. */
    Trip heuristic() {
        int[] candidates = resolvedStops();
        // Several seeds, keeping the best each is refined to.
        List<Comparator<Integer>> seeds = List.of(
                Comparator.<Integer>comparingInt(k -> -spec.stops().get(k).priority())
                        .thenComparingLong(k -> deadline(k)),
                Comparator.<Integer>comparingLong(k -> deadline(k))
                        .thenComparingInt(k -> -spec.stops().get(k).priority()),
                Comparator.<Integer>comparingLong(k -> opening(k))
                        .thenComparingLong(k -> deadline(k)),
                Comparator.<Integer>comparingLong(k -> matrix.cost(0, k + 1)));
        Trip best = null;
        for (Comparator<Integer> seed : seeds) {
            // Each seed gets a fresh boxed copy, so every sort starts from candidate index order.
            Integer[] order = Arrays.stream(candidates).boxed().toArray(Integer[]::new);
            // Ties within a seed fall back to the stop index, which makes the starting order
            // deterministic.
            Arrays.sort(order, seed.thenComparingInt(k -> k));
            // Each seed builds from the empty trip. When bestInsertion finds no feasible slot it
            // returns null, current stays unchanged, and the stop is left for improve to try
            // later.
            Trip current = evaluate(new int[0]);
            for (int k : order) {
                Trip inserted = bestInsertion(current, k);
                if (inserted != null) {
                    current = inserted;
                }
            }
            // The loop ends at the first round that finds no better neighbour, or after MAX_ROUNDS
            // rounds.
            for (int round = 0; round < MAX_ROUNDS; round++) {
                Trip improved = improve(current, candidates);
                if (improved == null) {
                    break;
                }
                current = improved;
            }
            // Keeps the best trip over all seeds, ranked the same way as better.
            best = pick(best, current);
        }
        return best;
    }

    /** The earliest a stop's window opens — its natural place in line. */
    private long opening(int k) {
        // Each window is a pair read as [open, close].
        long earliest = Long.MAX_VALUE;
        for (long[] window : spec.stops().get(k).windows()) {
            earliest = Math.min(earliest, window[0]);
        }
        // A stop without windows sorts before every stop that has one.
        return earliest == Long.MAX_VALUE ? PlanSpec.NO_START : earliest;
    }

    /** The latest a stop's window closes — tight deadlines are placed first. */
    private long deadline(int k) {
        long latest = Long.MIN_VALUE;
        for (long[] window : spec.stops().get(k).windows()) {
            latest = Math.max(latest, window[1]);
        }
        // A stop without windows sorts after every stop that has one.
        return latest == Long.MIN_VALUE ? PlanSpec.NO_END : latest;
    }

    /** The best place to put {@code k} in {@code trip}, trying every slot. */
    private Trip bestInsertion(Trip trip, int k) {
        Trip best = null;
        // Slots run from 0 to count, so the stop can go first, between any two stops, or last.
        // Infeasible slots evaluate to null and pick skips them; the result is null when no slot
        // works.
        for (int at = 0; at <= trip.count(); at++) {
            best = pick(best, evaluate(insert(trip.order(), at, k)));
        }
        return best;
    }

    /**
     * One round of repair around the current trip: place anything still out,
     * then try every relocation, reversal, exchange and replacement. Null when
     * nothing improves on it.
     */
    private Trip improve(Trip current, int[] candidates) {
        // best is compared by identity at the end, so it must stay the same object unless a
        // strictly better trip is found.
        Trip best = current;
        boolean[] planned = new boolean[n];
        for (int k : current.order()) {
            planned[k] = true;
        }
        // Every move below is built from the trip on entry, not from the best found so far in this
        // round.
        int[] order = current.order();

        // Insert unvisited stops.
        for (int k : candidates) {
            if (planned[k]) {
                continue;
            }
            for (int at = 0; at <= order.length; at++) {
                best = pick(best, evaluate(insert(order, at, k)));
            }
        }
        // Relocate.
        for (int i = 0; i < order.length; i++) {
            int[] without = remove(order, i);
            for (int at = 0; at <= without.length; at++) {
                // at == i would rebuild the unchanged order.
                if (at == i) {
                    continue;
                }
                best = pick(best, evaluate(insert(without, at, order[i])));
            }
        }
        // Reverse sub‑sequences (2‑opt).
        for (int i = 0; i < order.length; i++) {
            for (int j = i + 1; j < order.length; j++) {
                // Reverses positions i to j inclusive; when j = i + 1 this is a swap of
                // neighbours.
                best = pick(best, evaluate(reverse(order, i, j)));
            }
        }
        // Exchange pairs.
        for (int i = 0; i < order.length; i++) {
            for (int j = i + 1; j < order.length; j++) {
                int[] swapped = order.clone();
                swapped[i] = order[j];
                swapped[j] = order[i];
                best = pick(best, evaluate(swapped));
            }
        }
        // Drop one planned stop and insert one or two unplanned ones instead.
        for (int i = 0; i < order.length; i++) {
            int[] without = remove(order, i);
            Trip removed = evaluate(without);
            // A null evaluation means the order without that stop cannot be scheduled, so this
            // position is skipped.
            if (removed == null) {
                continue;
            }
            for (int k : candidates) {
                if (planned[k] || k == order[i]) {
                    continue;
                }
                // The best slot for one replacement stop. pick weighs that trip on its own, then
                // with each possible second addition on top.
                Trip one = bestInsertion(removed, k);
                if (one == null) {
                    continue;
                }
                best = pick(best, one);
                for (int second : candidates) {
                    if (!planned[second] && second != k) {
                        // bestInsertion may return null, which pick ignores.
                        best = pick(best, bestInsertion(one, second));
                    }
                }
            }
        }
        // Null tells the heuristic loop that no neighbour beats the current trip.
        return best == current ? null : best;
    }

    private static Trip pick(Trip best, Trip candidate) {
        // A null candidate is an infeasible order and never replaces the best.
        if (candidate == null) {
            return best;
        }
        // Keys are rebuilt from each trip. When nothing is held yet, the first non‑null candidate
        // is taken.
        if (best == null || better(key(candidate), candidate.order(), key(best), best.order())) {
            return candidate;
        }
        return best;
    }

    /** {@code order} with {@code k} inserted at {@code at}. */
    private static int[] insert(int[] order, int at, int k) {
        // Always builds a new array, because Trip records hold their order arrays by reference.
        // Example: insert([3,1], 1, 5) gives [3,5,1].
        int[] out = new int[order.length + 1];
        System.arraycopy(order, 0, out, 0, at);
        out[at] = k;
        System.arraycopy(order, at, out, at + 1, order.length - at);
        return out;
    }

    private static int[] remove(int[] order, int at) {
        // Example: remove([3,5,1], 1) gives [3,1].
        int[] out = new int[order.length - 1];
        System.arraycopy(order, 0, out, 0, at);
        System.arraycopy(order, at + 1, out, at, order.length - at - 1);
        return out;
    }

    private static int[] reverse(int[] order, int i, int j) {
        int[] out = order.clone();
        // Swaps inward from both ends. Example: reverse([0,1,2,3], 0, 2) gives [2,1,0,3].
        for (int a = i, b = j; a < b; a++, b--) {
            int t = out[a];
            out[a] = out[b];
            out[b] = t;
        }
        return out;
    }

    // ------------------------------------------------------------- evaluation

    /**
     * A tour scored by re‑evaluation: priority reached, count reached, finish
     * (the end when there is one, else the last stop), cost, waiting. Null when
     * any leg cannot be scheduled.
     */
    Trip evaluate(int[] order) {
        evaluated++;
        int pos = 0;
        long clock = spec.start();
        long cost = 0;
        long wait = 0;
        long priority = 0;
        List<Plan.Leg> legs = new ArrayList<>(order.length);
        for (int k : order) {
            // Unlike the fixed pass, one failing stop rejects the whole order.
            Step step = step(pos, clock, cost, k);
            if (!step.ok()) {
                return null;
            }
            legs.add(step.leg());
            pos = k + 1;
            clock = step.leg().end();
            cost += step.leg().cost();
            wait += step.leg().waitSeconds();
            // Priority comes from the stop itself, not from the leg.
            priority += spec.stops().get(k).priority();
        }
        Plan.Leg endLeg = null;
        long finish = clock;
        if (spec.hasEnd()) {
            Step end = endStep(pos, clock, cost);
            if (!end.ok()) {
                return null;
            }
            endLeg = end.leg();
            finish = endLeg.arrive();
            // The end leg's cost counts in the trip total; its travel time shows only in finish.
            cost += endLeg.cost();
        }
        // order is stored by reference, which is why the array helpers never modify their inputs.
        return new Trip(order, List.copyOf(legs), endLeg, finish, cost, wait, priority);
    }

    /** Travel to {@code k} from {@code pos}, then its visit. */
    private Step step(int pos, long clock, long costSoFar, int k) {
        PlanSpec.Stop stop = spec.stops().get(k);
        // An unresolved stop fails with its own code and detail before the matrix is read.
        if (stop.unresolved() != null) {
            return new Step(null, stop.unresolved(), stop.detail());
        }
        long cost = matrix.cost(pos, k + 1);
        // Long.MAX_VALUE is how the matrix reports that no route exists.
        if (cost == CostMatrix.UNREACHABLE) {
            return new Step(null, ReasonCode.UNREACHABLE,
                    "no route from " + describe(pos) + " to " + describe(k + 1)
                            + " under profile [" + spec.profile().name() + "]");
        }
        long travel = spec.profile().travelSeconds(cost);
        // The scheduler receives the arrival time, clock plus travel, and fits the visit into the
        // stop's windows and calendars, with waiting when needed.
        VisitScheduler.Visit visit = scheduler.schedule(stop, clock + travel);
        if (!visit.feasible()) {
            return new Step(null, visit.reason(), visit.detail());
        }
        long finish = visit.end();
        long total = costSoFar + cost;
        // With an end, the check looks ahead: stop k is accepted only if the end is reachable from
        // it and the cost and time of going there after the visit still fit max_cost and end_by.
        // The home leg is not part of the returned leg; evaluate adds it later through endStep.
        if (spec.hasEnd()) {
            long home = matrix.cost(k + 1, endPlace);
            if (home == CostMatrix.UNREACHABLE) {
                return new Step(null, ReasonCode.END_UNREACHABLE,
                        "the end cannot be reached from " + describe(k + 1) + " under profile ["
                                + spec.profile().name() + "]");
            }
            finish += spec.profile().travelSeconds(home);
            total += home;
        }
        Step overBudget = overBudget(total, finish, describe(k + 1));
        if (overBudget != null) {
            return overBudget;
        }
        // The leg is built from the stop index, from and to slots, travel cost and seconds, the
        // departure clock, and the visit's arrival, wait, start, end and notes.
        return new Step(new Plan.Leg(k, pos, k + 1, cost, travel, clock, visit.arrive(),
                visit.waitFor(), visit.start(), visit.end(), visit.notes()), null, null);
    }

    /** Travel from {@code pos} to the end, once there is nowhere left to go. */
    private Step endStep(int pos, long clock, long costSoFar) {
        long cost = matrix.cost(pos, endPlace);
        if (cost == CostMatrix.UNREACHABLE) {
            return new Step(null, ReasonCode.END_UNREACHABLE,
                    "no route from " + describe(pos) + " to the end under profile ["
                            + spec.profile().name() + "]");
        }
        long travel = spec.profile().travelSeconds(cost);
        // The same budget rules apply as for stops, with the finish being the arrival at the end.
        Step overBudget = overBudget(costSoFar + cost, clock + travel, "the end");
        if (overBudget != null) {
            return overBudget;
        }
        // Stop index -1 marks the end leg. Arrival, start and end are all the arrival time, with
        // no wait and no notes.
        return new Step(new Plan.Leg(-1, pos, endPlace, cost, travel, clock, clock + travel,
                null, clock + travel, clock + travel, List.of()), null, null);
    }

    private Step overBudget(long total, long finish, String where) {
        // Cost is checked before time, so an order over both limits reports the cost; both cases
        // use OVER_BUDGET. Example: max_cost 100 and a total of 120 is reported here.
        if (spec.maxCost() != null && total > spec.maxCost()) {
            return new Step(null, ReasonCode.OVER_BUDGET, "going to " + where
                    + " brings the cost to " + total + ", over the budget of " + spec.maxCost() + " (max_cost)");
        }
        if (spec.endBy() != null && finish > spec.endBy()) {
            return new Step(null, ReasonCode.OVER_BUDGET, "going to " + where
                    + " means finishing at " + PlanTime.render(finish, spec.zone())
                    + ", after " + PlanTime.render(spec.endBy(), spec.zone()) + " (end_by)");
        }
        return null;
    }

    private String describe(int place) {
        // Maps a matrix slot to a label: 0 is the origin, endPlace is the end, and any other slot
        // is the id of stop place − 1.
        if (place == 0) {
            return "the origin";
        }
        if (place == endPlace) {
            return "the end";
        }
        return "[" + spec.stops().get(place - 1).id() + "]";
    }

    // ------------------------------------------------------------- comparison

    /**
     * Whether key {@code a} beats key {@code b}: higher priority, then more
     * stops, then lower finish, cost and waiting; on a full tie, the
     * lexicographically lower order of stop indices.
     */
    static boolean better(long[] a, int[] aOrder, long[] b, int[] bOrder) {
        // Priority and count win when higher; finish, cost and wait (indices 2 to 4) win when
        // lower.
        if (a[0] != b[0]) {
            return a[0] > b[0];
        }
        if (a[1] != b[1]) {
            return a[1] > b[1];
        }
        for (int i = 2; i < 5; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i];
            }
        }
        // The lowest sequence of stop indices wins a tie.
        return Arrays.compare(aOrder, bOrder) < 0;
    }

    // ----------------------------------------------------------------- output

    private Plan infeasible(ReasonCode reason, String detail) {
        // Every stop is listed with the same reason, with a prefix that makes clear no plan was
        // attempted.
        List<Plan.Unplanned> unplanned = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            unplanned.add(new Plan.Unplanned(k, reason, "no plan can be made: " + detail));
        }
        // The method is "fixed" for fixed order and "none" otherwise, since no search ran. Start
        // and finish are both the start time.
        return new Plan("infeasible", reason, detail,
                spec.order() == PlanSpec.Order.FIXED ? "fixed" : "none",
                evaluated, List.of(), null, List.copyOf(unplanned), spec.start(), spec.start());
    }
}
