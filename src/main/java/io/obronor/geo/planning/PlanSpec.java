/*
 * Turns one plan request, given as loose JSON-style maps and lists, into an immutable, validated
 * PlanSpec. Values missing from the request are filled from the index's _meta.plan map. parse
 * works in a fixed order: top-level keys, network, profile, time zone and start, tolerance,
 * calendars, budget, stop source, origin and end, order, then each stop. Later steps depend on
 * earlier ones: the zone and start day anchor every later time, and the stop source must exist
 * before any place names a document. Every invalid input becomes an IllegalArgumentException
 * naming the bracketed key path. withPlaces later swaps in origin, end and stops while keeping
 * every other setting.
 */
package io.obronor.geo.planning;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One plan request, written once and checked before anything runs.
 *
 * <p>Every stop carries its own id and its own index in the request.
 *
 * <p>The specification may come from the request, or field by field from the index's own
 * mapping under {@code _meta.plan}. Where both give a value, the request's is used.
 */
public record PlanSpec(
        Network network,
        Profile profile,
        Place origin,
        /** Where the plan finishes; the origin when it returns there, null when no end is given. */
        Place end,
        List<Stop> stops,
        Order order,
        /** Epoch seconds at which the plan begins, rendered against {@code zone}. */
        long start,
        ZoneId zone,
        /** Largest cost the plan may take; null for no limit. */
        Long maxCost,
        /** Latest epoch second at which the plan may end; null for no deadline. */
        Long endBy,
        long toleranceSeconds,
        /** Named calendars of dates, keyed in lower case. */
        Map<String, Set<LocalDate>> calendars,
        /** Where documents named by places and stops are read from; null when none is declared. */
        StopSource stopSource,
        /** Whether each leg's path comes back as a line. */
        boolean includeGeometry) {

    /**
     * OPTIMIZE is chosen when the request gives no order; parse also accepts British and
     * past-tense spellings of it.
     */
    public enum Order { FIXED, OPTIMIZE }

    /** Most stops an optimized order takes. */
    public static final int MAX_OPTIMIZED_STOPS = 25;

    /** Most stops a fixed order takes. */
    public static final int MAX_FIXED_STOPS = 100;

    /** Snap distance used when neither the request nor the mapping gives one. */
    public static final double DEFAULT_MAX_SNAP_METRES = 1000.0;

    /**
     * Used when the request has no tolerance_seconds; parse accepts only 0 to 3600 inclusive.
     */
    public static final long DEFAULT_TOLERANCE_SECONDS = 60;

    // Open ends of a window, far enough inside the long range that the window and deadline
    // arithmetic can never wrap around.
    static final long NO_START = Long.MIN_VALUE / 4;
    static final long NO_END = Long.MAX_VALUE / 4;

    /**
     * Every key parse reads from the body; rejectUnknown checks the body against it, and
     * requestKeys hands out this same immutable set.
     */
    private static final Set<String> TOP_LEVEL = Set.of(
            "network", "field", "profile", "profiles", "weight_field",
            "origin", "end", "return_to_origin",
            "stops", "stop_source", "order",
            "start", "time_zone", "budget", "tolerance_seconds", "max_wait_minutes",
            "calendars", "include_geometry");

    /**
     * The underscored keys are read by ref as a resolution already made, not as a request to
     * resolve; rejectUnknown and stopKeys leave them out of what a caller is told.
     */
    private static final Set<String> PLACE_KEYS =
            Set.of("node", "point", "doc", "label", "_resolved", "_unresolved", "_detail", "_snap_metres");

    private static final Set<String> STOP_KEYS;
    static {
        // A stop takes every place key plus its own, so a stop is described the same way as an
        // origin or end.
        Set<String> keys = new HashSet<>(PLACE_KEYS);
        keys.addAll(Set.of("id", "duration_minutes", "duration_seconds",
                "window", "windows", "window_applies_to", "start_at",
                "opening_hours", "sessions", "sessions_are",
                "priority", "max_wait_minutes"));
        // The mutable working set is copied into an immutable one, so STOP_KEYS cannot change
        // after class loading.
        STOP_KEYS = Set.copyOf(keys);
    }

    /** Names the network field, which fields hold nodes and locations, and how far a point may snap. */
    public record Network(String field, String nodeField, String locationField, double maxSnapMetres) { }

    /** Names where the stops live when the request names them by document. */
    public record StopSource(
            String index, String nodeField, String locationField, String labelField,
            String hoursField, String sessionsField, String durationField, String priorityField,
            String fixedStartField, Set<String> fixedStartValues) { }

    /** A place the plan starts, ends, or a stop must be near: a node, a location, or a document. */
    public record Place(Long node, ReasonCode unresolved, String detail, Double snapMetres, String label) { }

    /** One thing to do on the way. */
    public record Stop(
            String id,
            /** Where it was in the request. */
            int index,
            String label,
            Long node,
            ReasonCode unresolved,
            String detail,
            Double snapMetres,
            Long durationSeconds,
            /** Epoch seconds; must hold when service begins, or when the visit ends. */
            List<long[]> windows,
            boolean windowCoversVisit,
            OpenSchedule hours,
            List<Session> sessions,
            int priority,
            /** Longest wait for one of the fixed starts, in seconds; null for no limit. */
            Long maxWaitSeconds) {

        /** The same stop, marked unresolved for the given reason. */
        public Stop unresolvedAs(ReasonCode reason, String why) {
            // Every other field is kept, including any node, so only the reason and detail change.
            return new Stop(id, index, label, node, reason, why, snapMetres, durationSeconds,
                    windows, windowCoversVisit, hours, sessions, priority, maxWaitSeconds);
        }
    }

    /**
     * Read a specification from the request, falling back to the index's own declaration
     * for the network, profiles and stop source.
     */
    public static PlanSpec parse(Map<String, Object> body, Map<String, Object> networkMeta,
                                 boolean requireResolved) {
        if (body == null) {
            throw new IllegalArgumentException("a plan specification is required");
        }
        // An absent declaration becomes an empty map, so every meta.get below simply yields null
        // and the request alone decides.
        Map<String, Object> meta = networkMeta == null ? Map.of() : networkMeta;
        rejectUnknown(body.keySet(), TOP_LEVEL, "plan");

        Map<String, Object> networkSpec = mapValue(body.get("network"), "network");
        rejectUnknown(networkSpec.keySet(), Set.of("field", "node_field", "location_field", "max_snap_metres"), "network");
        // Precedence is network.field, then a top-level field, then the mapping; blank strings are
        // skipped by firstString.
        String field = firstString(networkSpec.get("field"), body.get("field"), meta.get("field"));
        if (field == null) {
            throw new IllegalArgumentException("[network.field] naming the graph_edge field is required (or declare it in the index mapping under _meta.plan.field)");
        }
        // Only the field is required; the node and location fields may stay null. The snap
        // distance takes the request's key whenever present, even with a null value, which then
        // falls to 1000 rather than to the mapping's value.
        Network network = new Network(field,
                firstString(networkSpec.get("node_field"), meta.get("node_field")),
                firstString(networkSpec.get("location_field"), meta.get("location_field")),
                doubleValue(networkSpec.containsKey("max_snap_metres") ? networkSpec.get("max_snap_metres") : meta.get("max_snap_metres"),
                        "network.max_snap_metres", DEFAULT_MAX_SNAP_METRES));
        if (network.maxSnapMetres() < 0) {
            throw new IllegalArgumentException("[network.max_snap_metres] must not be negative");
        }

        // Request values come before mapping values in each pair; how a profile is chosen among
        // them is left to Profile.select.
        Profile profile = Profile.select(body.get("profile"),
                body.get("weight_field") == null ? null : String.valueOf(body.get("weight_field")),
                mapValue(body.get("profiles"), "profiles"),
                mapValue(meta.get("profiles"), "_meta.plan.profiles"),
                meta.get("default_profile") == null ? null : String.valueOf(meta.get("default_profile")));

        Object startSpec = body.get("start");
        if (startSpec == null) {
            throw new IllegalArgumentException("[start] is required: when the plan begins, e.g. 2026-10-07T17:30");
        }
        // The zone first: a wall clock means nothing until it is known.
        ZoneId zone;
        // Zone precedence is time_zone, then a zone carried by the start value itself, then UTC.
        if (body.get("time_zone") != null) {
            zone = PlanTime.zone(String.valueOf(body.get("time_zone")));
        } else {
            ZoneId named = PlanTime.zoneOf(startSpec);
            zone = named != null ? named : ZoneOffset.UTC;
        }
        // The start is read with no anchor day. Its date in the plan's zone then becomes the day
        // handed to every later time read (end_by, windows, start_at), and the midnight rollover
        // in window counts from it.
        long start = PlanTime.instant(startSpec, zone, null, "start");
        LocalDate day = PlanTime.date(start, zone);

        // longValue rejects fractions, so 1.5 or the string "1.5" fails here before the range
        // check.
        long tolerance = longValue(body.get("tolerance_seconds"), "tolerance_seconds", DEFAULT_TOLERANCE_SECONDS);
        if (tolerance < 0 || tolerance > 3600) {
            throw new IllegalArgumentException("[tolerance_seconds] must be between 0 and 3600, got [" + tolerance + "]");
        }
        // A plan-wide wait limit, used by each stop that does not give its own max_wait_minutes.
        Long planMaxWait = minutesToSeconds(body.get("max_wait_minutes"), "max_wait_minutes");

        // Keys are lower-cased, so two calendar names differing only in case collide and the later
        // one in iteration wins; dates must be ISO YYYY-MM-DD after trimming.
        Map<String, Set<LocalDate>> calendars = new HashMap<>();
        for (Map.Entry<String, Object> entry : mapValue(body.get("calendars"), "calendars").entrySet()) {
            Set<LocalDate> dates = new HashSet<>();
            for (Object d : listValue(entry.getValue(), "calendars." + entry.getKey())) {
                try {
                    dates.add(LocalDate.parse(String.valueOf(d).trim()));
                } catch (DateTimeParseException e) {
                    throw new IllegalArgumentException("[calendars." + entry.getKey() + "] must hold dates YYYY-MM-DD, got [" + d + "]");
                }
            }
            calendars.put(entry.getKey().toLowerCase(Locale.ROOT), dates);
        }

        Map<String, Object> budget = mapValue(body.get("budget"), "budget");
        rejectUnknown(budget.keySet(), Set.of("max_cost", "end_by", "max_duration_minutes"), "budget");
        // The default of 0 is never used, because the value is read only when the key is present.
        Long maxCost = budget.get("max_cost") == null ? null
                : longValue(budget.get("max_cost"), "budget.max_cost", 0);
        if (maxCost != null && maxCost < 0) {
            throw new IllegalArgumentException("[budget.max_cost] must not be negative");
        }
        Long endBy = budget.get("end_by") == null ? null
                : PlanTime.instant(budget.get("end_by"), zone, day, "budget.end_by");
        // Example: start 17:30, end_by 20:00 and max_duration_minutes 90 give start + 5400
        // seconds, 19:00, which as the earlier bound becomes endBy.
        Long maxDuration = minutesToSeconds(budget.get("max_duration_minutes"), "budget.max_duration_minutes");
        if (maxDuration != null) {
            // Two spellings of the same bound: the earlier of the two governs.
            endBy = endBy == null ? start + maxDuration : Math.min(endBy, start + maxDuration);
        }
        // An end exactly at the start passes; only an end strictly before it fails.
        if (endBy != null && endBy < start) {
            throw new IllegalArgumentException("the plan must end after it starts: [budget.end_by] is "
                    + PlanTime.render(endBy, zone) + ", before the start");
        }

        // Read before any place, because ref rejects a place naming a doc when no stop source
        // exists.
        StopSource stopSource = stopSource(body.get("stop_source"), meta.get("stop_source"));

        Place origin = place(body.get("origin"), "origin", stopSource, requireResolved);
        if (origin == null) {
            throw new IllegalArgumentException("[origin] is required: a node, a point, or a document");
        }
        // With return_to_origin the end is the very same Place object as the origin, not a copy.
        boolean returns = booleanValue(body.get("return_to_origin"), "return_to_origin", false);
        if (returns && body.get("end") != null) {
            throw new IllegalArgumentException("give [end] or [return_to_origin], not both");
        }
        Place end = returns ? origin : place(body.get("end"), "end", stopSource, requireResolved);

        Order order;
        // The value is stringified and lower-cased, so "FIXED" and "Optimise" both match; anything
        // else is rejected.
        switch (String.valueOf(body.getOrDefault("order", "optimize")).toLowerCase(Locale.ROOT)) {
            case "optimize", "optimise", "optimized", "optimised" -> order = Order.OPTIMIZE;
            case "fixed" -> order = Order.FIXED;
            default -> throw new IllegalArgumentException(
                    "[order] must be [fixed] or [optimize], got [" + body.get("order") + "]");
        }

        List<Object> stopSpecs = listValue(body.get("stops"), "stops");
        if (stopSpecs.isEmpty()) {
            throw new IllegalArgumentException("[stops] must name at least one stop");
        }
        // Example: 30 stops pass a fixed order (limit 100) but fail an optimized one (limit 25).
        int limit = order == Order.FIXED ? MAX_FIXED_STOPS : MAX_OPTIMIZED_STOPS;
        if (stopSpecs.size() > limit) {
            throw new IllegalArgumentException("an " + order.name().toLowerCase(Locale.ROOT)
                    + " plan takes at most " + limit + " stops, got " + stopSpecs.size());
        }

        List<Stop> stops = new ArrayList<>(stopSpecs.size());
        Set<String> ids = new HashSet<>();
        // Stops keep their request position as index. Ids must be unique after defaulting, so two
        // stops naming the same doc without explicit ids collide.
        for (int i = 0; i < stopSpecs.size(); i++) {
            Stop stop = stop(mapValue(stopSpecs.get(i), "stops[" + i + "]"), i, zone, day,
                    calendars, planMaxWait, stopSource, requireResolved);
            if (!ids.add(stop.id())) {
                throw new IllegalArgumentException("stop id [" + stop.id() + "] is used twice; "
                        + "each stop needs its own id");
            }
            stops.add(stop);
        }

        // Stops and calendars are copied into immutable collections; geometry is included unless
        // the request says otherwise.
        return new PlanSpec(network, profile, origin, end, List.copyOf(stops), order, start,
                zone, maxCost, endBy, tolerance, Map.copyOf(calendars), stopSource,
                booleanValue(body.get("include_geometry"), "include_geometry", true));
    }

    /** The keys a plan request may use. */
    public static Set<String> requestKeys() {
        return TOP_LEVEL;
    }

    /** The documented keys a stop may be described with, sorted. */
    public static Set<String> stopKeys() {
        // A fresh sorted set on each call, without the underscored internal keys, so callers may
        // change it freely.
        Set<String> keys = new TreeSet<>();
        for (String key : STOP_KEYS) {
            if (!key.startsWith("_")) {
                keys.add(key);
            }
        }
        return keys;
    }

    public boolean hasEnd() {
        return end != null;
    }

    /** The same plan with its origin, end and stops replaced. */
    public PlanSpec withPlaces(Place newOrigin, Place newEnd, List<Stop> newStops) {
        // Stops are copied again; all timing, budget and calendar settings carry over unchanged.
        return new PlanSpec(network, profile, newOrigin, newEnd, List.copyOf(newStops),
                order, start, zone, maxCost, endBy, toleranceSeconds, calendars,
                stopSource, includeGeometry);
    }

    private static StopSource stopSource(Object spec, Object declared) {
        // The mapping's declaration is loaded first and the request's keys overwrite it key by
        // key. Example: mapping {index: a, label_field: n} with request {index: b} yields index b
        // and label_field n.
        Map<String, Object> map = new LinkedHashMap<>(mapValue(declared, "_meta.plan.stop_source"));
        map.putAll(mapValue(spec, "stop_source"));
        // Neither side declares anything, so there is no stop source; ref then rejects any place
        // that names a doc.
        if (map.isEmpty()) {
            return null;
        }
        rejectUnknown(map.keySet(), Set.of("index", "node_field", "location_field", "label_field",
                "opening_hours_field", "sessions_field", "duration_minutes_field", "priority_field",
                "fixed_start_when"), "stop_source");
        String index = firstString(map.get("index"));
        if (index == null) {
            throw new IllegalArgumentException("[stop_source.index] is required when stops are read from documents");
        }
        String fixedField = null;
        Set<String> fixedValues = new LinkedHashSet<>();
        // An empty or absent object leaves the fixed-start field null and the value set empty.
        // Values are stringified, so 1 and "1" become the same entry.
        Map<String, Object> fixed = mapValue(map.get("fixed_start_when"), "stop_source.fixed_start_when");
        if (!fixed.isEmpty()) {
            rejectUnknown(fixed.keySet(), Set.of("field", "values"), "stop_source.fixed_start_when");
            fixedField = firstString(fixed.get("field"));
            for (Object v : listValue(fixed.get("values"), "stop_source.fixed_start_when.values")) {
                fixedValues.add(String.valueOf(v));
            }
            if (fixedField == null) {
                throw new IllegalArgumentException("[stop_source.fixed_start_when.field] is required");
            }
        }
        return new StopSource(index,
                firstString(map.get("node_field")), firstString(map.get("location_field")),
                firstString(map.get("label_field")), firstString(map.get("opening_hours_field")),
                firstString(map.get("sessions_field")), firstString(map.get("duration_minutes_field")),
                firstString(map.get("priority_field")), fixedField, Set.copyOf(fixedValues));
    }

    /**
     * An absent spec gives null, which parse treats as a missing origin or, for end, as no end.
     */
    private static Place place(Object spec, String what, StopSource stopSource, boolean requireResolved) {
        if (spec == null) {
            return null;
        }
        Map<String, Object> map = mapValue(spec, what);
        rejectUnknown(map.keySet(), PLACE_KEYS, what);
        Ref ref = ref(map, what, stopSource, requireResolved);
        return new Place(ref.node, ref.unresolved, ref.detail, ref.snap, firstString(map.get("label")));
    }

    private record Ref(Long node, ReasonCode unresolved, String detail, Double snap) { }

    /**
     * Reads where a place or stop is: an already resolved or unresolved marking, or exactly
     * one of a node, a point or a document. A point or document that is not resolved yet is
     * returned without a node, unless a resolved node is required.
     */
    private static Ref ref(Map<String, Object> map, String what, StopSource stopSource, boolean requireResolved) {
        // An _unresolved marking wins over everything else in the map, even a node, and carries no
        // snap distance.
        if (map.get("_unresolved") != null) {
            return new Ref(null, ReasonCode.fromCode(String.valueOf(map.get("_unresolved"))),
                    String.valueOf(map.get("_detail")), null);
        }
        Double snap = map.get("_snap_metres") == null ? null
                : doubleValue(map.get("_snap_metres"), what + "._snap_metres", 0.0);
        // A resolved marking must come with a node; any point or doc in the map is then ignored
        // and the exactly-one rule below is not applied.
        boolean resolved = booleanValue(map.get("_resolved"), what + "._resolved", false);
        if (resolved) {
            if (map.get("node") == null) {
                throw new IllegalArgumentException("[" + what + "] was resolved without a node");
            }
            return new Ref(longValue(map.get("node"), what + ".node", 0), null, null, snap);
        }
        // Counts the non-null keys among node, point and doc; zero or two or more is an error.
        int named = 0;
        for (String key : List.of("node", "point", "doc")) {
            if (map.get(key) != null) {
                named++;
            }
        }
        if (named != 1) {
            throw new IllegalArgumentException("[" + what + "] must give exactly one of [node], [point] or [doc]");
        }
        if (map.get("point") != null) {
            // Only checked here; the point is resolved onto a node later.
            point(map.get("point"), what + ".point");
        }
        if (map.get("doc") != null && stopSource == null) {
            throw new IllegalArgumentException("[" + what + "] names a document, so [stop_source.index] "
                    + "is required to say where it is");
        }
        // A bare node needs no resolving and returns at once, even when requireResolved is set.
        if (map.get("node") != null) {
            return new Ref(longValue(map.get("node"), what + ".node", 0), null, null, snap);
        }
        // Reached only for a point or doc not yet resolved; with requireResolved such a place is
        // an error rather than a node-less result.
        if (requireResolved) {
            throw new IllegalArgumentException("[" + what + "] has not been resolved to a network node");
        }
        // Not resolved yet: no node, and no reason it is unreachable.
        return new Ref(null, null, null, null);
    }

    /**
     * Builds one stop from its map, reading times against the plan's zone and start day and taking
     * the plan's wait limit when the stop gives none.
     */
    private static Stop stop(Map<String, Object> map, int index, ZoneId zone, LocalDate day,
                             Map<String, Set<LocalDate>> calendars, Long planMaxWait,
                             StopSource stopSource, boolean requireResolved) {
        String what = "stops[" + index + "]";
        rejectUnknown(map.keySet(), STOP_KEYS, what);
        Ref ref = ref(map, what, stopSource, requireResolved);

        // Default id is the doc value when one is given, else "#" plus the request position, e.g.
        // "#3" for the fourth stop.
        String id = firstString(map.get("id"));
        if (id == null) {
            id = map.get("doc") != null ? String.valueOf(map.get("doc")) : "#" + index;
        }

        Long duration = null;
        // Only one duration spelling is allowed; minutes are converted with rounding by
        // minutesToSeconds.
        if (map.get("duration_seconds") != null && map.get("duration_minutes") != null) {
            throw new IllegalArgumentException("[" + what + "] gives both [duration_seconds] and [duration_minutes]");
        }
        if (map.get("duration_seconds") != null) {
            duration = longValue(map.get("duration_seconds"), what + ".duration_seconds", 0);
        } else if (map.get("duration_minutes") != null) {
            duration = minutesToSeconds(map.get("duration_minutes"), what + ".duration_minutes");
        }
        // The upper bound is 30 * 24 * 3600 = 2,592,000 seconds; an absent duration stays null
        // rather than zero.
        if (duration != null && (duration < 0 || duration > 30L * 24 * 3600)) {
            throw new IllegalArgumentException("[" + what + "] duration must be between 0 and 30 days");
        }

        // Windows from window, windows and start_at are merged into one list.
        List<long[]> windows = new ArrayList<>();
        if (map.get("window") != null) {
            windows.add(window(map.get("window"), what + ".window", zone, day));
        }
        for (Object w : listValue(map.get("windows"), what + ".windows")) {
            windows.add(window(w, what + ".windows", zone, day));
        }
        if (map.get("start_at") != null) {
            // A fixed start becomes a window of no width.
            long at = PlanTime.instant(map.get("start_at"), zone, day, what + ".start_at");
            windows.add(new long[] {at, at});
        }
        // Sorted by opening time so the list runs earliest first, whichever key each window came
        // from.
        windows.sort((a, b) -> Long.compare(a[0], b[0]));

        // start means a window must hold when service begins; visit sets windowCoversVisit so it
        // must hold when the visit ends.
        String appliesTo = String.valueOf(map.getOrDefault("window_applies_to", "start")).toLowerCase(Locale.ROOT);
        if (!appliesTo.equals("start") && !appliesTo.equals("visit")) {
            throw new IllegalArgumentException("[" + what + ".window_applies_to] must be [start] or [visit]");
        }

        List<Session> sessions = new ArrayList<>();
        for (Object s : listValue(map.get("sessions"), what + ".sessions")) {
            sessions.add(Session.parse(s));
        }
        String sessionsAre = String.valueOf(map.getOrDefault("sessions_are", "fixed_starts")).toLowerCase(Locale.ROOT);
        if (!sessionsAre.equals("fixed_starts") && !sessionsAre.equals("open_periods")) {
            throw new IllegalArgumentException("[" + what + ".sessions_are] must be [fixed_starts] or [open_periods]");
        }
        // Under open_periods with at least one session, the sessions replace any opening_hours and
        // leave no fixed starts. With no sessions, opening_hours stays as given.
        OpenSchedule hours = null;
        if (map.get("opening_hours") != null) {
            hours = OpeningHours.parse(String.valueOf(map.get("opening_hours")));
        }
        List<Session> fixedStarts;
        if (sessionsAre.equals("open_periods") && !sessions.isEmpty()) {
            hours = Session.asOpenPeriods(List.copyOf(sessions), calendars);
            fixedStarts = List.of();
        } else {
            fixedStarts = List.copyOf(sessions);
        }

        // Defaults to 1. The range check keeps the later cast to int exact.
        long priority = longValue(map.get("priority"), what + ".priority", 1);
        if (priority < 0 || priority > 1_000_000) {
            throw new IllegalArgumentException("[" + what + ".priority] must be between 0 and 1000000, got [" + priority + "]");
        }
        // A stop's own limit overrides the plan-wide one, even when it is 0.
        Long maxWait = map.get("max_wait_minutes") != null
                ? minutesToSeconds(map.get("max_wait_minutes"), what + ".max_wait_minutes")
                : planMaxWait;

        return new Stop(id, index, firstString(map.get("label")), ref.node, ref.unresolved, ref.detail,
                ref.snap, duration, List.copyOf(windows), appliesTo.equals("visit"), hours,
                fixedStarts, (int) priority, maxWait);
    }

    /** A start/end interval as epoch seconds, in the plan's zone. */
    private static long[] window(Object spec, String what, ZoneId zone, LocalDate day) {
        // A missing start or end becomes NO_START or NO_END, so a one-sided window is still a
        // closed pair of numbers.
        Map<String, Object> map = mapValue(spec, what);
        rejectUnknown(map.keySet(), Set.of("start", "end"), what);
        if (map.get("start") == null && map.get("end") == null) {
            throw new IllegalArgumentException("[" + what + "] needs a [start], an [end], or both");
        }
        long from = map.get("start") == null ? NO_START
                : PlanTime.instant(map.get("start"), zone, day, what + ".start");
        long to = map.get("end") == null ? NO_END
                : PlanTime.instant(map.get("end"), zone, day, what + ".end");
        // The rollover applies only when both ends are bare clock times such as "22:00" and
        // "02:00". Full timestamps that run backwards are rejected below.
        if (to < from && map.get("start") instanceof String s && map.get("end") instanceof String e
                && isClock(s) && isClock(e)) {
            // A wall-clock pair that runs backwards closes after midnight: [22:00, 02:00].
            to = PlanTime.instant(map.get("end"), zone, day.plusDays(1), what + ".end");
        }
        if (to < from) {
            throw new IllegalArgumentException("[" + what + "] closes before it opens");
        }
        return new long[] {from, to};
    }

    private static boolean isClock(String s) {
        // Matches H:MM or HH:MM with optional seconds, so "7:05" and "07:05:30" count; the digits
        // are not range-checked here.
        return s.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?");
    }

    /** Reads a point given as an object, a [lon, lat] list or a "lat,lon" string; returns {lat, lon}. */
    public static double[] point(Object value, String what) {
        double lat;
        double lon;
        // A map missing lat or lon is not read as a point and falls through to the final error.
        if (value instanceof Map<?, ?> map && map.get("lat") != null && map.get("lon") != null) {
            lat = doubleValue(map.get("lat"), what + ".lat", 0.0);
            lon = doubleValue(map.get("lon"), what + ".lon", 0.0);
        } else if (value instanceof List<?> list && list.size() == 2) {
            // GeoJSON order: [lon, lat].
            lon = doubleValue(list.get(0), what + "[0]", 0.0);
            lat = doubleValue(list.get(1), what + "[1]", 0.0);
        } else if (value instanceof String s && s.contains(",")) {
            // "lat,lon".
            String[] parts = s.split(",");
            // Example: "1,2,3" splits into three parts and is rejected; "52.5, 13.4" gives lat
            // 52.5, lon 13.4 after trimming.
            if (parts.length != 2) {
                throw new IllegalArgumentException("[" + what + "] must be \"lat,lon\", got [" + s + "]");
            }
            lat = doubleValue(parts[0].trim(), what, 0.0);
            lon = doubleValue(parts[1].trim(), what, 0.0);
        } else {
            throw new IllegalArgumentException("[" + what + "] must be {\"lat\":..,\"lon\":..}, "
                    + "[lon, lat] or \"lat,lon\", got [" + value + "]");
        }
        // Ranges are inclusive, so the poles and the antimeridian are accepted.
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            throw new IllegalArgumentException("[" + what + "] is not a position on the earth: lat "
                    + lat + ", lon " + lon);
        }
        return new double[] {lat, lon};
    }

    // --- loose value helpers: the request body arrives as untyped JSON --------

    static long longValue(Object value, String what, long otherwise) {
        // Returns the given default when the value is absent, so callers choose what missing
        // means.
        if (value == null) {
            return otherwise;
        }
        if (value instanceof Number n) {
            // A Number with a fraction fails, but 3.0 is accepted as 3; the string "3.0" still
            // fails parseLong below.
            if (n.doubleValue() != Math.rint(n.doubleValue())) {
                throw new IllegalArgumentException("[" + what + "] must be a whole number, got [" + value + "]");
            }
            return n.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + what + "] must be a whole number, got [" + value + "]");
        }
    }

    static double doubleValue(Object value, String what, double otherwise) {
        if (value == null) {
            return otherwise;
        }
        // Numbers are widened as they are; other values are parsed from their trimmed string form.
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + what + "] must be a number, got [" + value + "]");
        }
    }

    static boolean booleanValue(Object value, String what, boolean otherwise) {
        if (value == null) {
            return otherwise;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        // Strings are matched without regard to case, so "TRUE" and " false " are accepted;
        // anything else, such as 1, fails.
        String s = String.valueOf(value).trim();
        if (s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException("[" + what + "] must be true or false, got [" + value + "]");
    }

    /**
     * Returns null for absent values so callers can tell no limit from zero.
     */
    private static Long minutesToSeconds(Object value, String what) {
        if (value == null) {
            return null;
        }
        double minutes = doubleValue(value, what, 0.0);
        if (!Double.isFinite(minutes) || minutes < 0) {
            throw new IllegalArgumentException("[" + what + "] must be a non-negative number of minutes, got [" + value + "]");
        }
        // Rounded to the nearest second: 1.5 minutes gives 90, and 0.01 minutes (0.6 s) gives 1.
        return Math.round(minutes * 60.0);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mapValue(Object value, String what) {
        if (value == null) {
            return Map.of();
        }
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException("[" + what + "] must be an object, got [" + value + "]");
    }

    @SuppressWarnings("unchecked")
    static List<Object> listValue(Object value, String what) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return (List<Object>) list;
        }
        throw new IllegalArgumentException("[" + what + "] must be a list, got [" + value + "]");
    }

    /**
     * Returns the first value that is non-null and not blank once stringified, trimmed; numbers
     * become their string form.
     */
    private static String firstString(Object... values) {
        for (Object value : values) {
            if (value != null && !String.valueOf(value).isBlank()) {
                return String.valueOf(value).trim();
            }
        }
        return null;
    }

    /**
     * Unknown keys are collected in a sorted set so the error lists them in a stable order.
     */
    private static void rejectUnknown(Set<String> keys, Set<String> allowed, String where) {
        TreeSet<String> unknown = new TreeSet<>();
        for (String key : keys) {
            if (!allowed.contains(key)) {
                unknown.add(key);
            }
        }
        if (!unknown.isEmpty()) {
            // Only the names a caller can spell; the underscored keys are internal.
            TreeSet<String> documented = new TreeSet<>();
            for (String key : allowed) {
                if (!key.startsWith("_")) {
                    documented.add(key);
                }
            }
            throw new IllegalArgumentException("[" + where + "] does not understand " + unknown
                    + "; it takes " + documented);
        }
    }
}
