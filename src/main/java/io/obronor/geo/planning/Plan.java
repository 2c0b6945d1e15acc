/*
 * Holds the outcome of route planning as a record and turns it into the nested map a REST response
 * returns. Legs carry indices, not ids: stop indexes spec.stops() and from/to are location indices
 * resolved by nodeAt, so toMap needs the PlanSpec the plan was built from. Totals such as cost and
 * wait are recomputed from the legs on each call. The closing endLeg counts toward cost and travel
 * but not toward wait or service.
 */
package io.obronor.geo.planning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * A route plan: the visited legs, the stops left out, and the totals rendered by {@link #toMap}.
 *
 * @param status        {@code complete}, {@code partial}, or {@code infeasible}
 * @param reason        why the plan is not complete; {@code null} otherwise
 * @param reasonDetail  human-readable detail for {@code reason}
 * @param method        the order search method used
 * @param evaluated     order candidates examined by the order solver
 * @param legs          legs in VISIT order, one per planned stop
 * @param endLeg        the closing leg to the end place; {@code null} when there is none
 * @param unplanned      stops the plan left out, each with a reason
 */
public record Plan(
    String status,
    ReasonCode reason,
    String reasonDetail,
    String method,
    long evaluated,
    List<Leg> legs,
    Leg endLeg,
    List<Unplanned> unplanned,
    long start,
    long finish
) {

    /**
     * The allowed status values, written to the response as they stand.
     */
    static final String COMPLETE = "complete";
    static final String PARTIAL = "partial";
    static final String INFEASIBLE = "infeasible";

    /** One leg of the plan: the travel to a place plus the stop serviced at its end. */
    public record Leg(
        int stop,               // index into spec.stops(), or negative for the closing leg
        int from,               // location index the leg departs from
        int to,                 // location index the leg arrives at
        long cost,              // travel cost of the leg
        long travelSeconds,     // travel time of the leg
        long depart,
        long arrive,
        String waitFor,         // what the wait is for, if any
        long start,             // service start
        long end,               // service end
        List<String> notes
    ) {
        /**
         * Derived from the leg's timestamps: arriving at 1000 with service from 1300 to 1900 gives
         * a wait of 300 and a service of 600.
         */
        public long waitSeconds() { return start - arrive; }
        public long serviceSeconds() { return end - start; }
    }

    /** A stop the plan left out. */
    public record Unplanned(int stop, ReasonCode reason, String detail) { }

    /** All legs in visit order (stops, then the closing leg if present). */
    public List<Leg> allLegs() {
        // Copies legs, so appending the closing leg never changes the record's own list.
        List<Leg> all = new ArrayList<>(legs);
        if (endLeg != null) {
            all.add(endLeg);
        }
        return all;
    }

    /**
     * Each call rebuilds allLegs, so totals are recomputed rather than cached.
     */
    public long cost() { return allLegs().stream().mapToLong(Leg::cost).sum(); }

    public long travelSeconds() { return allLegs().stream().mapToLong(Leg::travelSeconds).sum(); }

    /**
     * Sums over stop legs only; endLeg is never included in wait or service totals.
     */
    public long waitSeconds() { return legs.stream().mapToLong(Leg::waitSeconds).sum(); }

    public long serviceSeconds() { return legs.stream().mapToLong(Leg::serviceSeconds).sum(); }

    /** Visit order as stop indices. */
    public int[] order() { return legs.stream().mapToInt(Leg::stop).toArray(); }

    /**
     * The REST response shape. {@code nodes} per leg is included when {@code paths} is provided.
     *
     * @param paths optional (fromNode, toNode) -> node id list used to serialise paths
     */
    public Map<String, Object> toMap(PlanSpec spec, BiFunction<Long, Long, List<Long>> paths) {
        // LinkedHashMap keeps insertion order, which fixes the field order of the serialised
        // response.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status);
        // reason and reason_detail appear together only when reason is set; a plan without a
        // reason omits both.
        if (reason != null) {
            out.put("reason", reason.code());
            out.put("reason_detail", reasonDetail);
        }
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("mode", spec.order().name().toLowerCase(Locale.ROOT));
        order.put("method", method);
        order.put("evaluated", evaluated);
        out.put("order", order);
        out.put("profile", spec.profile().toMap());
        out.put("time_zone", spec.zone().getId());
        out.put("start", PlanTime.render(start, spec.zone()));
        out.put("origin", place(spec.origin()));
        if (spec.end() != null) {
            out.put("end", place(spec.end()));
        }

        List<Object> legMaps = new ArrayList<>();
        // Priority totals only the planned stops; unplanned stops add nothing.
        long priority = 0;
        for (Leg leg : legs) {
            // leg.stop() is used directly as a list index, so every entry of legs must carry a
            // stop index within spec.stops().
            PlanSpec.Stop stop = spec.stops().get(leg.stop());
            priority += stop.priority();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("stop", stop.id());
            map.put("stop_index", stop.index());
            if (stop.label() != null) {
                map.put("label", stop.label());
            }
            render(spec, leg, map, paths);
            legMaps.add(map);
        }
        // The closing leg is marked with end=true in place of stop id, index and label.
        if (endLeg != null) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("end", true);
            render(spec, endLeg, map, paths);
            legMaps.add(map);
        }
        out.put("legs", legMaps);

        List<Object> missing = new ArrayList<>();
        for (Unplanned u : unplanned) {
            PlanSpec.Stop stop = spec.stops().get(u.stop());
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("stop", stop.id());
            map.put("stop_index", stop.index());
            if (stop.label() != null) {
                map.put("label", stop.label());
            }
            map.put("reason", u.reason().code());
            map.put("detail", u.detail());
            missing.add(map);
        }
        out.put("unplanned", missing);

        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("planned", legs.size());
        totals.put("unplanned", unplanned.size());
        totals.put("priority", priority);
        totals.put("cost", cost());
        totals.put("travel_seconds", travelSeconds());
        totals.put("wait_seconds", waitSeconds());
        totals.put("visit_seconds", serviceSeconds());
        // Elapsed time comes from the record's own start and finish, not from the legs.
        totals.put("elapsed_seconds", finish - start);
        totals.put("finish", PlanTime.render(finish, spec.zone()));
        out.put("totals", totals);
        return out;
    }

    /**
     * Only non-null attributes are written; reason and detail appear only for an unresolved place.
     */
    private static Map<String, Object> place(PlanSpec.Place place) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (place.node() != null) {
            map.put("node", place.node());
        }
        if (place.label() != null) {
            map.put("label", place.label());
        }
        if (place.snapMetres() != null) {
            map.put("snap_metres", place.snapMetres());
        }
        if (place.unresolved() != null) {
            map.put("reason", place.unresolved().code());
            map.put("detail", place.detail());
        }
        return map;
    }

    private static void render(
        PlanSpec spec, Leg leg, Map<String, Object> map, BiFunction<Long, Long, List<Long>> pathNodes
    ) {
        // Either node may be null; the leg then still writes from_node and to_node, as null, but
        // gets no nodes path.
        Long fromNode = nodeAt(spec, leg.from());
        Long toNode = nodeAt(spec, leg.to());
        map.put("from_node", fromNode);
        map.put("to_node", toNode);
        map.put("cost", leg.cost());
        map.put("travel_seconds", leg.travelSeconds());
        map.put("depart", PlanTime.render(leg.depart(), spec.zone()));
        map.put("arrive", PlanTime.render(leg.arrive(), spec.zone()));
        // Stop-only fields are skipped for the closing leg, whose stop index is negative.
        if (leg.stop() >= 0) {
            map.put("wait_seconds", leg.waitSeconds());
            if (leg.waitFor() != null) {
                map.put("wait_for", leg.waitFor());
            }
            map.put("start", PlanTime.render(leg.start(), spec.zone()));
            map.put("duration_seconds", leg.serviceSeconds());
            map.put("leave", PlanTime.render(leg.end(), spec.zone()));
            PlanSpec.Stop stop = spec.stops().get(leg.stop());
            if (stop.snapMetres() != null) {
                map.put("snap_metres", stop.snapMetres());
            }
        }
        map.put("notes", leg.notes());
        // The path callback runs once per leg whose end nodes are both known.
        if (pathNodes != null && fromNode != null && toNode != null) {
            map.put("nodes", pathNodes.apply(fromNode, toNode));
        }
    }

    /** Graph node for a location index: 0 = origin, 1..n = stops, n+1 = end. */
    public static Long nodeAt(PlanSpec spec, int place) {
        if (place == 0) {
            return spec.origin().node();
        }
        if (place <= spec.stops().size()) {
            return spec.stops().get(place - 1).node();
        }
        return spec.end().node();
    }
}
