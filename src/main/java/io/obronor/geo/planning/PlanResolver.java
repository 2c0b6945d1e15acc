/*
 * Resolves the places in a request body (origin, end and stops) to network nodes, or marks each
 * one unresolved with a reason code and a detail message. It works on a copy of the body and runs
 * two asynchronous stages in a fixed order. First, one multi-get fetches the documents that places
 * point at and copies their fields onto those places. Second, one multi-search snaps every
 * remaining point to the nearest network node. The stages coordinate only through markers written
 * into the place maps: a place carrying `_resolved` or `_unresolved` is skipped by every later
 * step.
 */
package io.obronor.geo.planning;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.get.MultiGetItemResponse;
import io.skylite.core.action.get.MultiGetRequest;
import io.skylite.core.action.get.MultiGetResponse;
import io.skylite.core.action.search.MultiSearchRequest;
import io.skylite.core.action.search.MultiSearchResponse;
import io.skylite.core.client.Client;
import io.skylite.core.common.unit.DistanceUnit;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.sort.GeoDistanceSortBuilder;
import io.skylite.core.search.sort.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the document-based and raw-point places of a request body into places pointing at
 * network nodes, or marks them unresolved with a reason code and a detail message.
 *
 * <p>Works on a deep copy of the body; the original is left untouched. Document pointers
 * ({@code doc}) are fetched in one multi-get, and free points ({@code point}) are snapped to the
 * nearest network node in one multi-search.</p>
 */
final class PlanResolver {

    /** Place fields copied from a stop document; all but the label are removed from non-stops. */
    private static final List<String> SCHEDULE_KEYS =
        List.of("opening_hours", "sessions", "duration_minutes", "priority", "label");

    private PlanResolver() {}

    /**
     * The listener receives the mutated copy, never the caller's body. A failure in either stage
     * goes to onFailure, and in that case no copy is delivered.
     */
    static void resolve(Client client, String networkIndex, PlanSpec spec,
                        Map<String, Object> body, ActionListener<Map<String, Object>> listener) {
        Map<String, Object> copy = deepCopy(body);
        List<Map<String, Object>> places = places(copy);
        // The stop maps come from the same copy that places() reads, so contains() later matches
        // the exact map objects being mutated.
        Set<Map<String, Object>> stops = Collections.newSetFromMap(new IdentityHashMap<>());
        if (copy.get("stops") instanceof List<?> stopsList) {
            for (Object stop : stopsList) {
                stops.add(castMap(stop));
            }
        }

        // Snapping has to wait for the multi-get, because apply can turn a document that has no
        // node into a `point` that still needs snapping.
        resolveDocuments(client, spec.stopSource(), places, stops, ActionListener.wrap(
            v -> snapPoints(client, networkIndex, spec.network(), places,
                ActionListener.wrap(v2 -> listener.onResponse(copy), listener::onFailure)),
            listener::onFailure));
    }

    /** Origin, then the end, then every stop, in body order. */
    private static List<Map<String, Object>> places(Map<String, Object> body) {
        // Each stop element is cast to a map, so the body is expected to hold only maps in
        // `stops`.
        List<Map<String, Object>> places = new ArrayList<>();
        if (body.get("origin") instanceof Map<?, ?> origin) {
            places.add(castMap(origin));
        }
        if (body.get("end") instanceof Map<?, ?> end) {
            places.add(castMap(end));
        }
        if (body.get("stops") instanceof List<?> stops) {
            for (Object stop : stops) {
                places.add(castMap(stop));
            }
        }
        return places;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Because both markers count, a body that already sets `_resolved` or `_unresolved` on a place
     * keeps it out of both stages.
     */
    private static boolean pending(Map<String, Object> place) {
        return place.get("_resolved") == null && place.get("_unresolved") == null;
    }

    /** One mget for every {@code doc} pointer of a pending place, then applies each fetched document. */
    private static void resolveDocuments(Client client, PlanSpec.StopSource source,
                                         List<Map<String, Object>> places,
                                         Set<Map<String, Object>> stops,
                                         ActionListener<Void> listener) {
        // The set removes duplicate ids, so two places that point at one document cost a single
        // fetch. String.valueOf makes a numeric pointer such as 7 match the item id "7".
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> place : places) {
            if (pending(place) && place.get("doc") != null) {
                ids.add(String.valueOf(place.get("doc")));
            }
        }
        // With nothing to fetch, the stage completes at once and sends no request.
        if (ids.isEmpty()) {
            listener.onResponse(null);
            return;
        }

        MultiGetRequest get = new MultiGetRequest();
        for (String id : ids) {
            get.add(source.index(), id);
        }
        client.multiGet(get, ActionListener.wrap(response -> {
            Map<String, Map<String, Object>> found = new LinkedHashMap<>();
            for (MultiGetItemResponse item : response.getResponses()) {
                // A single failed item fails the whole resolution. No place has been changed at
                // this point, because apply runs only after the loop.
                if (item.isFailed()) {
                    listener.onFailure(item.getFailure().getFailure());
                    return;
                }
                // Documents that do not exist are left out of the map, so the lookup below returns
                // null and apply marks the place NOT_FOUND.
                if (item.getResponse().isExists()) {
                    found.put(item.getId(), item.getResponse().getSourceAsMap());
                }
            }
            // Stops are told apart by identity, since the origin or end may equal a stop by value.
            for (Map<String, Object> place : places) {
                if (pending(place) && place.get("doc") != null) {
                    // Places that share a document receive the same value objects from its source
                    // map, not separate copies.
                    apply(place, found.get(String.valueOf(place.get("doc"))), source, stops.contains(place));
                }
            }
            listener.onResponse(null);
        }, listener::onFailure));
    }

    /**
     * Write one place's fields from its fetched document. The {@code doc} pointer is removed; a
     * missing document marks the place unresolved.
     */
    private static void apply(Map<String, Object> place, Map<String, Object> document,
                              PlanSpec.StopSource source, boolean isStop) {
        // The pointer is removed before any outcome, including the unresolved one, so a later
        // stage never sees it again.
        String id = String.valueOf(place.remove("doc"));
        // A stop without an explicit id takes the document id.
        if (isStop && place.get("id") == null) {
            place.put("id", id);
        }
        if (document == null) {
            unresolved(place, ReasonCode.NOT_FOUND, "no document [" + id + "] in [" + source.index() + "]");
            return;
        }

        // copy only fills keys the body left null. Body-supplied values therefore win, and a field
        // left unconfigured in the source is skipped.
        copy(document, source.labelField(), place, "label");
        copy(document, source.hoursField(), place, "opening_hours");
        copy(document, source.sessionsField(), place, "sessions");
        // A body-supplied duration in seconds takes precedence over the document's minutes.
        if (place.get("duration_seconds") == null) {
            copy(document, source.durationField(), place, "duration_minutes");
        }
        copy(document, source.priorityField(), place, "priority");

        // Tell the engine whether the sessions are fixed start times or open periods, unless the
        // body already says so.
        if (source.fixedStartField() != null && place.get("sessions_are") == null && place.get("sessions") != null) {
            Object kind = value(document, source.fixedStartField());
            // The document value is compared as a string, so a configured value "1" also matches a
            // numeric 1. A missing value yields open_periods.
            place.put("sessions_are", kind != null && source.fixedStartValues().contains(String.valueOf(kind))
                ? "fixed_starts" : "open_periods");
        }

        // The copy steps above also write onto the origin and end, so their schedule keys are
        // removed again here.
        if (!isStop) {
            // Only stops carry a schedule; the origin and end keep just their label.
            for (String key : SCHEDULE_KEYS) {
                if (!key.equals("label")) {
                    place.remove(key);
                }
            }
            place.remove("sessions_are");
        }
        // A node takes priority over a location and resolves the place at once. snapPoints then
        // skips the place, even if the body also gave it a point.
        Object node = value(document, source.nodeField());
        if (node != null) {
            place.put("node", node);
            place.put("_resolved", true);
            return;
        }
        // No node on the document: fall back to its position, to be snapped to the network.
        Object location = value(document, source.locationField());
        // The location overwrites any body point and leaves the place pending, so snapPoints snaps
        // it next.
        if (location != null) {
            place.put("point", location);
            return;
        }
        unresolved(place, ReasonCode.NOT_ON_NETWORK, "document [" + id + "] has no [" + source.nodeField() + "] node and no ["
            + source.locationField() + "] position to snap from");
    }

    /**
     * Writes the value only when the target key is still null and the document has a non-null
     * value at the path.
     */
    private static void copy(Map<String, Object> document, String field, Map<String, Object> place, String key) {
        if (field == null || place.get(key) != null) {
            return;
        }
        Object value = value(document, field);
        if (value != null) {
            place.put(key, value);
        }
    }

    /** Resolve a dotted field path against a document's source map. */
    static Object value(Map<String, Object> document, String path) {
        if (path == null || document == null) {
            return null;
        }
        // A literal key containing dots wins over the nested path.
        if (document.containsKey(path)) {
            return document.get(path);
        }
        // Walks one segment at a time. For example, "geo.pos" on {"geo":{"pos":[1,2]}} returns the
        // list. If "geo" held a string, the next step is not a map and the result is null. A
        // missing segment also ends in null.
        Object at = document;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> map)) {
                return null;
            }
            at = map.get(part);
        }
        return at;
    }

    /**
     * Snap free points to their nearest network nodes. Pending places that already carry a node
     * and no point are marked resolved.
     */
    private static void snapPoints(Client client, String networkIndex, PlanSpec.Network network,
                                   List<Map<String, Object>> places, ActionListener<Void> listener) {
        // When a place has both a point and a node, the point is snapped and its node is replaced.
        // A place with neither stays pending, with no marker at all.
        List<Map<String, Object>> points = new ArrayList<>();
        for (Map<String, Object> place : places) {
            if (pending(place) && place.get("point") != null) {
                points.add(place);
            } else if (pending(place) && place.get("node") != null) {
                place.put("_resolved", true);
            }
        }
        // Nothing needs snapping, so no search is sent.
        if (points.isEmpty()) {
            listener.onResponse(null);
            return;
        }
        // The field configuration is checked only when some point actually needs snapping. If it
        // is missing, the whole resolution fails.
        if (network.nodeField() == null || network.locationField() == null) {
            listener.onFailure(new IllegalArgumentException("a point can only be snapped to the network when "
                + "[network.node_field] and [network.location_field] say where its nodes are"));
            return;
        }

        // Nearest indexed network node to each point, one msearch.
        MultiSearchRequest search = new MultiSearchRequest();
        for (Map<String, Object> place : points) {
            // Builds one search per point: a single hit sorted by ascending distance is the
            // nearest node, and only the node doc value is fetched, with no source and no total
            // hit count.
            double[] point = PlanSpec.point(place.get("point"), "point");
            SearchSourceBuilder source = new SearchSourceBuilder()
                .size(1)
                .trackTotalHits(false)
                .fetchSource(false)
                .docValueField(network.nodeField())
                .sort(new GeoDistanceSortBuilder(network.locationField(), point[0], point[1])
                    .unit(DistanceUnit.METERS).order(SortOrder.ASC));
            search.add(new SearchRequest(networkIndex).source(source));
        }
        client.multiSearch(search, ActionListener.wrap(response -> {
            MultiSearchResponse.Item[] items = response.getResponses();
            // Response items line up with `points` by index, because the requests were added in
            // that same order.
            for (int i = 0; i < items.length; i++) {
                if (items[i].isFailure()) {
                    listener.onFailure(items[i].getFailure());
                    return;
                }
                Map<String, Object> place = points.get(i);
                SearchHit[] hits = items[i].getResponse().getHits().getHits();
                // A nearest hit without a node value counts the same as an empty network.
                if (hits.length == 0 || hits[0].field(network.nodeField()) == null) {
                    unresolved(place, ReasonCode.NOT_ON_NETWORK, "the network has no node with a position to snap to");
                    continue;
                }
                // The first sort value is the distance in metres, because the sort unit was set to
                // METERS.
                double metres = ((Number) hits[0].getSortValues()[0]).doubleValue();
                // The comparison is strictly greater, so with a limit of 50 a distance of 50.0 is
                // accepted and 50.04 is rejected.
                if (metres > network.maxSnapMetres()) {
                    unresolved(place, ReasonCode.NOT_ON_NETWORK, String.format(Locale.ROOT,
                        "the nearest node is %.1f m away, beyond max_snap_metres of %.1f m", metres, network.maxSnapMetres()));
                    continue;
                }
                place.remove("point");
                place.put("node", ((Number) hits[0].field(network.nodeField()).getValue()).longValue());
                // Rounds to one decimal place: 12.345 becomes round(123.45) = 123, which gives
                // 12.3.
                place.put("_snap_metres", Math.round(metres * 10) / 10.0);
                place.put("_resolved", true);
            }
            listener.onResponse(null);
        }, listener::onFailure));
    }

    /**
     * Mark a place unresolved and remove the inputs that could place it on the network, keeping
     * the reason code and a detail message.
     */
    private static void unresolved(Map<String, Object> place, ReasonCode reason, String detail) {
        // With every input that could place it removed, the place can never be snapped or resolved
        // later.
        place.remove("point");
        place.remove("doc");
        place.remove("node");
        place.put("_unresolved", reason.code());
        place.put("_detail", detail);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> deepCopy(Map<String, Object> map) {
        // LinkedHashMap keeps the body's key order in the copy.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), deepCopyValue(entry.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object deepCopyValue(Object value) {
        // Nested maps and lists are rebuilt at every depth, and lists come back as ArrayList, so
        // mutating the copy never reaches the caller's containers.
        if (value instanceof Map<?, ?> map) {
            return deepCopy((Map<String, Object>) map);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) {
                out.add(deepCopyValue(item));
            }
            return out;
        }
        // Anything else is shared as is.
        return value;
    }
}
