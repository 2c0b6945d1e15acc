/*
 * Adds map geometry to a finished plan response in two phases. attach gathers every node id named
 * in the legs' nodes arrays, looks them up in batched terms queries sent as one multi-search, and
 * collects a node-to-position map. draw then rebuilds the plan map with per-leg geometry and a
 * whole-route line. Results reach the caller only through the listener. draw and position are
 * static and use no client, so they can be run on plain maps.
 */
package io.obronor.geo.planning;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.search.MultiSearchRequest;
import io.skylite.core.action.search.MultiSearchResponse;
import io.skylite.core.client.Client;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.geo.planning.PlanResponse;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.index.query.QueryBuilders;

/**
 * Attaches GeoJSON travel geometry to a completed plan response.
 *
 * <p>The node ids of every leg's {@code nodes} array are resolved to positions in one
 * {@code _msearch} of {@code terms} queries against the network index, reading the node and
 * location docvalue fields. A leg with a single resolved position gets a {@code Point}
 * geometry, a leg with more gets a {@code LineString}.
 */
final class PlanGeometry {

    /** Node ids per terms query. */
    static final int BATCH = 250;

    /** Retrieval ceiling per batch. */
    static final int DOCUMENTS = 10_000;

    private PlanGeometry() { }

    /**
     * Adds a {@code geometry} and a {@code geometry_complete} flag to every leg map, and a
     * whole-route {@code LineString} to the plan when it has more than one position.
     * {@code geometry_complete} is false for legs with any node whose position was not found.
     */
    static void attach(
        Client client, String networkIndex, PlanSpec.Network network,
        PlanResponse response, ActionListener<PlanResponse> listener
    ) {
        // The node sequences of all legs, duplicates dropped in first-seen order.
        Set<Long> wanted = new LinkedHashSet<>();
        // Node ids are read as Number; a nodes entry of any other type throws ClassCastException.
        for (Map<String, Object> leg : response.legs()) {
            if (leg.get("nodes") instanceof List<?> nodes) {
                for (Object node : nodes) {
                    wanted.add(((Number) node).longValue());
                }
            }
        }
        if (wanted.isEmpty()) {
            listener.onResponse(response);
            return;
        }
        // The set is copied to a list so it can be sliced by index into batches.
        List<Long> ids = new ArrayList<>(wanted);
        MultiSearchRequest multi = new MultiSearchRequest();
        // With 600 ids this builds three searches, covering ids 0-249, 250-499 and 500-599.
        for (int from = 0; from < ids.size(); from += BATCH) {
            List<Long> batch = ids.subList(from, Math.min(ids.size(), from + BATCH));
            // With source fetching and total-hit tracking off, each hit carries just the two
            // docvalue fields; size caps the hits per batch.
            SearchSourceBuilder source = new SearchSourceBuilder()
                .size(DOCUMENTS)
                .trackTotalHits(false)
                .fetchSource(false)
                .docValueField(network.nodeField())
                .docValueField(network.locationField())
                .query(QueryBuilders.termsQuery(
                    network.nodeField(), batch.stream().mapToLong(Long::longValue).toArray()
                ));
            multi.add(new SearchRequest(networkIndex).source(source));
        }
        client.multiSearch(multi, ActionListener.<MultiSearchResponse>wrap(batches -> {
            // If several docs share a node id, the last hit read wins.
            Map<Long, double[]> positions = new HashMap<>();
            for (MultiSearchResponse.Item item : batches.getResponses()) {
                // One failed batch fails the whole call and drops positions already gathered.
                if (item.isFailure()) {
                    listener.onFailure(item.getFailure());
                    return;
                }
                for (SearchHit hit : item.getResponse().getHits().getHits()) {
                    DocumentField node = hit.field(network.nodeField());
                    DocumentField location = hit.field(network.locationField());
                    if (node == null || location == null
                        || node.getValues().isEmpty() || location.getValues().isEmpty()) {
                        continue;
                    }
                    double[] position = position(location.getValues().get(0));
                    // Only the first value of each field is used, and the node value must be
                    // numeric.
                    if (position != null && node.getValue() instanceof Number id) {
                        positions.put(id.longValue(), position);
                    }
                }
            }
            listener.onResponse(response.withPlan(draw(response.plan(), positions)));
        }, listener::onFailure));
    }

    /**
     * The pure geometry assembly: per-leg geometry from the node ids (any id without a position
     * makes the leg incomplete), plus the chained whole-route {@code LineString} with consecutive
     * duplicate coordinates collapsed.
     */
    static Map<String, Object> draw(Map<String, Object> plan, Map<Long, double[]> positions) {
        // Copies the plan and each leg map, so the caller's maps are left untouched and out gets a
        // fresh legs list.
        Map<String, Object> out = new LinkedHashMap<>(plan);
        List<Object> legs = new ArrayList<>();
        List<List<Double>> route = new ArrayList<>();
        for (Object raw : (List<?>) plan.getOrDefault("legs", List.of())) {
            Map<String, Object> leg = new LinkedHashMap<>((Map<String, Object>) raw);
            List<List<Double>> line = new ArrayList<>();
            boolean complete = true;
            if (leg.get("nodes") instanceof List<?> nodes) {
                for (Object node : nodes) {
                    double[] at = positions.get(((Number) node).longValue());
                    if (at == null) {
                        complete = false;
                        continue;
                    }
                    List<Double> position = List.of(at[0], at[1]);
                    line.add(position);
                    // Consecutive duplicates are collapsed across leg boundaries, so a node that
                    // ends one leg and starts the next appears once in the route.
                    if (route.isEmpty() || !route.get(route.size() - 1).equals(position)) {
                        route.add(position);
                    }
                }
            }
            // A leg with no nodes array, or whose nodes all lack positions, gets no geometry key
            // at all.
            if (line.size() == 1) {
                leg.put("geometry", geoJson("Point", line.get(0)));
            } else if (line.size() > 1) {
                leg.put("geometry", geoJson("LineString", line));
            }
            // A leg with any node missing a position is marked incomplete.
            leg.put("geometry_complete", complete);
            legs.add(leg);
        }
        out.put("legs", legs);
        // A route with only one distinct position gets no plan-level geometry.
        if (route.size() > 1) {
            out.put("geometry", geoJson("LineString", route));
        }
        return out;
    }

    private static Map<String, Object> geoJson(String type, Object coordinates) {
        Map<String, Object> geometry = new LinkedHashMap<>();
        geometry.put("type", type);
        geometry.put("coordinates", coordinates);
        return geometry;
    }

    /**
     * A doc's location docvalue, either a {@code {lat, lon}} map or a {@code "lat,lon"} string,
     * in the coordinate order GeoJSON wants ({@code [lon, lat]}); null when neither shape is
     * recognised.
     */
    static double[] position(Object value) {
        // A map value yields [lon, lat]: {lat: 52.5, lon: 13.4} becomes [13.4, 52.5].
        if (value instanceof Map<?, ?> map) {
            if (map.get("lat") instanceof Number lat && map.get("lon") instanceof Number lon) {
                return new double[] {lon.doubleValue(), lat.doubleValue()};
            }
            return null;
        }
        // For a string, the text after the first comma is the longitude, so '52.5, 13.4' becomes
        // [13.4, 52.5]; no comma, a leading comma or unparsable text gives null.
        if (value instanceof String text) {
            int comma = text.indexOf(',');
            if (comma > 0) {
                try {
                    return new double[] {
                        Double.parseDouble(text.substring(comma + 1).trim()),
                        Double.parseDouble(text.substring(0, comma).trim())
                    };
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
