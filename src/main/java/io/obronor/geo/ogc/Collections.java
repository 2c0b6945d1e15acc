package io.obronor.geo.ogc;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.fieldcaps.FieldCapabilities;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesRequest;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesResponse;
import io.skylite.core.client.node.NodeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The collections this server presents: one per index that holds shape documents.
 *
 * <p>OGC API – Features collections carry ids, drawn here from index names.
 *
 * <p>Only indices with a shape field present.
 */
final class Collections {

  private Collections() {}

  private static final List<String> GEOMETRY_TYPES = List.of("geo_shape", "geo_point");

  /** One collection: an index, the field that locates its features, and that field's mapped type. */
  record Collection(String name, String geometry, String type) {}

  /** Finds the collections in {@code index} ({@code "*"} for the cluster), ordered by name. */
  static void find(NodeClient client, String index, ActionListener<List<Collection>> listener) {
    FieldCapabilitiesRequest request = new FieldCapabilitiesRequest();
    request.indices(new String[] {index == null ? "*" : index});
    request.fields(new String[] {"*"});
    client.fieldCaps(
        request,
        ActionListener.wrap(
            (FieldCapabilitiesResponse response) -> {
              Map<String, Collection> found = new TreeMap<>();
              for (Map.Entry<String, Map<String, FieldCapabilities>> field :
                  new TreeMap<>(response.get()).entrySet()) {
                for (Map.Entry<String, FieldCapabilities> entry : field.getValue().entrySet()) {
                  if (!GEOMETRY_TYPES.contains(entry.getKey())) {
                    continue;
                  }
                  // `indices` is null when every matched index agrees; name them all then.
                  String[] indices =
                      entry.getValue().indices() != null
                          ? entry.getValue().indices()
                          : response.getIndices();
                  if (indices == null) {
                    continue;
                  }
                  for (String name : indices) {
                    found.putIfAbsent(
                        name, new Collection(name, field.getKey(), entry.getKey()));
                  }
                }
              }
              listener.onResponse(new ArrayList<>(found.values()));
            },
            listener::onFailure));
  }
}
