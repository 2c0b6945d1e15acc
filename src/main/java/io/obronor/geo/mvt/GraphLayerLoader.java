/*
 * Loads the edges for a graph layer through a chain of asynchronous calls, each step starting
 * inside the previous one's listener. When a source node is set, a graph traversal runs first and
 * its node identifiers become the reachable set. The edge documents are searched next. Only when
 * edges carry no geometry field does a second search fetch the endpoint node locations. The
 * endpoints, geometries and weights of each hit are kept in parallel lists that share one index,
 * and assemble zips them into edges. Any failed call goes straight to the listener's onFailure.
 */
package io.obronor.geo.mvt;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.graph.GraphNodesAction;
import io.skylite.core.action.graph.GraphNodesRequest;
import io.skylite.core.action.graph.GraphNodesResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.index.query.QueryBuilders;

/**
 * Turns a {@code graph} layer spec into decoded edges.
 *
 * <p>When the edge documents carry a geometry field, that line is drawn and no
 * second query is needed. Otherwise each endpoint is resolved against the node
 * documents and the edge is drawn as the segment between them.
 *
 * <p>The traversal only selects and tags; the line drawn is always the direct
 * edge geometry.
 */
final class GraphLayerLoader {

    private GraphLayerLoader() {}

    static void load(
        NodeClient client,
        String[] indices,
        GraphLayerRequest graph,
        QueryBuilder envelope,
        QueryBuilder userQuery,
        ActionListener<Loaded> listener
    ) {
        // Without a source node there is no walk, so the edge search runs directly with a null
        // traversal, which later leaves reachable null and truncated false.
        if (graph.hasSource() == false) {
            loadEdges(client, indices, graph, envelope, userQuery, null, listener);
            return;
        }
        // The walk runs over the layer's own index when one is named, otherwise over the first of
        // the request's indices, so indices must hold at least one name in that case.
        String from = graph.index() != null ? graph.index() : indices[0];
        // hops arrives here already validated as at least 1, and an "unbounded" spec reaches the
        // traversal as Integer.MAX_VALUE.
        GraphNodesRequest traversal = new GraphNodesRequest(from, graph.field(), graph.source(), graph.hops(), graph.maxNodes());
        client.execute(
            (ActionType) GraphNodesAction.INSTANCE,
            traversal,
            ActionListener.wrap(
                response -> loadEdges(client, indices, graph, envelope, userQuery, (GraphNodesResponse) response, listener),
                listener::onFailure
            )
        );
    }

    private static void loadEdges(
        NodeClient client,
        String[] indices,
        GraphLayerRequest graph,
        QueryBuilder envelope,
        QueryBuilder userQuery,
        GraphNodesResponse traversal,
        ActionListener<Loaded> listener
    ) {
        // Only the named fields are fetched, never _source, and total hits are not counted; size
        // caps the hits read, so at most graph.size() edges can be drawn.
        SearchSourceBuilder source = new SearchSourceBuilder();
        source.size(graph.size());
        source.trackTotalHits(false);
        source.fetchSource(false);
        source.fetchField(graph.field());
        if (graph.weightField() != null) {
            source.docValueField(graph.weightField());
        }
        if (graph.geometryField() != null) {
            source.fetchField(graph.geometryField());
        }

        // The envelope clips edges only when they carry their own geometry.
        // Endpoint-resolved edges depend on the full node set below: culling
        // before the resolution would drop the far end an edge needs.
        QueryBuilder narrowed = combine(userQuery, graph.geometryField() != null ? envelope : null, graph);
        if (narrowed != null) {
            source.query(narrowed);
        }

        // The edge search uses the same index choice as the traversal: the layer's index if set,
        // else all the request indices.
        SearchRequest search = new SearchRequest(graph.index() != null ? new String[] { graph.index() } : indices);
        search.source(source);

        // The traversal's node array becomes a Set<Long> for the reachable lookups in GraphLayer;
        // truncated is false when no traversal ran.
        client.search(
            search,
            ActionListener.wrap(
                response -> resolvePositions(client, graph, response, traversal != null ? toSet(traversal.nodes()) : null,
                    traversal != null && traversal.truncated(), listener),
                listener::onFailure
            )
        );
    }

    private static void resolvePositions(
        NodeClient client,
        GraphLayerRequest graph,
        SearchResponse response,
        Set<Long> reachable,
        boolean truncated,
        ActionListener<Loaded> listener
    ) {
        // endpoints, geometries and weights are appended together for each kept hit, so index i in
        // all three lists describes the same edge, and assemble relies on that.
        List<long[]> endpoints = new ArrayList<>(response.getHits().getHits().length);
        List<double[][]> geometries = new ArrayList<>(endpoints.size());
        List<Double> weights = new ArrayList<>(endpoints.size());
        // needed collects each endpoint identifier once, in first-seen order, for the node lookup.
        Set<Long> needed = new LinkedHashSet<>();

        for (SearchHit hit : response.getHits().getHits()) {
            // Hits whose edge field lacks a numeric source and target are skipped before anything
            // is appended.
            long[] pair = readEndpoints(hit, graph.field());
            if (pair == null) {
                continue;
            }
            long from = pair[0];
            long to = pair[1];
            Double weight = graph.weightField() == null ? null : firstDouble(hit, graph.weightField());
            // With min_weight set, an edge whose weight is missing or below it is dropped:
            // min_weight 2.0 drops weights 1.5 and null but keeps 2.0.
            if (graph.minWeight() != null && (weight == null || weight < graph.minWeight())) {
                continue;
            }
            endpoints.add(pair);
            weights.add(weight);
            geometries.add(graph.geometryField() == null ? null : readGeometry(hit, graph.geometryField()));
            if (graph.geometryField() == null) {
                needed.add(from);
                needed.add(to);
            }
        }

        // With edge geometry there is no node lookup, so positions is passed as null and an edge
        // whose geometry could not be read is dropped in assemble.
        if (graph.geometryField() != null) {
            listener.onResponse(assemble(endpoints, geometries, weights, null, reachable, truncated));
            return;
        }
        // Every hit was skipped, so the node search is not sent.
        if (needed.isEmpty()) {
            listener.onResponse(new Loaded(List.of(), reachable, truncated));
            return;
        }

        SearchSourceBuilder nodes = new SearchSourceBuilder();
        // One hit is requested per needed identifier, which covers every node when each identifier
        // matches a single document.
        nodes.size(needed.size());
        nodes.trackTotalHits(false);
        // The identifier and location are read from doc values, not _source.
        nodes.fetchSource(false);
        nodes.docValueField(graph.nodeField());
        nodes.docValueField(graph.nodeLocation());
        nodes.query(QueryBuilders.termsQuery(graph.nodeField(), needed.stream().mapToLong(Long::longValue).toArray()));

        SearchRequest nodeSearch = new SearchRequest(new String[] { graph.nodeIndex() });
        nodeSearch.source(nodes);

        client.search(nodeSearch, ActionListener.wrap(found -> {
            // If several documents share an identifier, the last hit read wins; hits missing
            // either the identifier or a decodable location are ignored.
            Map<Long, double[]> positions = new HashMap<>();
            for (SearchHit hit : found.getHits().getHits()) {
                Long id = firstLong(hit, graph.nodeField());
                double[] position = TileRenderer.decodeFieldPosition(hit, graph.nodeLocation());
                if (id != null && position != null) {
                    positions.put(id, position);
                }
            }
            listener.onResponse(assemble(endpoints, geometries, weights, positions, reachable, truncated));
        }, listener::onFailure));
    }

    private static Loaded assemble(
        List<long[]> endpoints,
        List<double[][]> geometries,
        List<Double> weights,
        Map<Long, double[]> positions,
        Set<Long> reachable,
        boolean truncated
    ) {
        // Geometry from the edge document takes precedence, and only a null geometry, once a node
        // lookup has run, is replaced by the straight segment between the two endpoint positions.
        List<GraphLayer.Edge> edges = new ArrayList<>(endpoints.size());
        for (int i = 0; i < endpoints.size(); i++) {
            long[] pair = endpoints.get(i);
            double[][] geometry = geometries.get(i);
            if (geometry == null && positions != null) {
                double[] from = positions.get(pair[0]);
                double[] to = positions.get(pair[1]);
                if (from == null || to == null) {
                    // An endpoint with no node document has no position, so
                    // the edge is dropped.
                    continue;
                }
                geometry = new double[][] { from, to };
            }
            // In the geometry-field path this drops an edge whose geometry field held no line.
            if (geometry == null || geometry.length < 2) {
                continue;
            }
            edges.add(new GraphLayer.Edge(pair[0], pair[1], geometry, weights.get(i)));
        }
        return new Loaded(edges, reachable, truncated);
    }

    /**
     * Returns null when neither query is given, so the caller leaves the search without a query;
     * with both, each becomes a filter clause, which does not score.
     */
    private static QueryBuilder combine(QueryBuilder userQuery, QueryBuilder envelope, GraphLayerRequest graph) {
        if (userQuery == null) {
            return envelope;
        }
        if (envelope == null) {
            return userQuery;
        }
        return QueryBuilders.boolQuery().filter(userQuery).filter(envelope);
    }

    private static long[] readEndpoints(SearchHit hit, String field) {
        DocumentField documentField = hit.field(field);
        if (documentField == null || documentField.getValues().isEmpty()) {
            return null;
        }
        // Only the first value of the field is read, and source and target are converted with
        // Number.longValue.
        if (documentField.getValues().get(0) instanceof Map<?, ?> edge
            && edge.get("source") instanceof Number from
            && edge.get("target") instanceof Number to) {
            return new long[] { from.longValue(), to.longValue() };
        }
        return null;
    }

    private static double[][] readGeometry(SearchHit hit, String field) {
        DocumentField documentField = hit.field(field);
        if (documentField == null || documentField.getValues().isEmpty()) {
            return null;
        }
        // The first LINE shape is taken, and for a multi-line only its first line; point and
        // polygon shapes are passed over, and a value with no line yields null.
        for (GeoJson.Shape shape : GeoJson.read(documentField.getValues().get(0))) {
            if (shape.kind() != GeoJson.Kind.LINE) {
                continue;
            }
            List<double[]> line = shape.rings().get(0);
            return line.toArray(new double[0][]);
        }
        return null;
    }

    private static Long firstLong(SearchHit hit, String field) {
        DocumentField documentField = hit.field(field);
        if (documentField == null || documentField.getValues().isEmpty()) {
            return null;
        }
        Object value = documentField.getValues().get(0);
        // A fractional number is truncated toward zero by longValue.
        return value instanceof Number number ? number.longValue() : null;
    }

    private static Double firstDouble(SearchHit hit, String field) {
        DocumentField documentField = hit.field(field);
        if (documentField == null || documentField.getValues().isEmpty()) {
            return null;
        }
        Object value = documentField.getValues().get(0);
        return value instanceof Number number ? number.doubleValue() : null;
    }

    private static Set<Long> toSet(long[] nodes) {
        // A capacity of twice the node count keeps the set under the default 0.75 load factor, so
        // it does not resize while filling.
        Set<Long> set = new HashSet<>(Math.max(16, nodes.length * 2));
        for (long node : nodes) {
            set.add(node);
        }
        return set;
    }

    /**
     * The decoded edges plus the traversal's reach.
     *
     * @param reachable the identifiers the walk touched, or {@code null} when
     *     the layer had no source
     * @param truncated the walk had more to reach than the node cap allowed
     */
    record Loaded(List<GraphLayer.Edge> edges, Set<Long> reachable, boolean truncated) {}
}
