/*
 * Builds field capabilities by matching each mapped field of every resolved index against the
 * requested patterns, with * as a wildcard. A field type is aggregatable only if every index
 * mapping it has doc values, and binary fields are not searchable.
 */
package io.skylite.core.action.fieldcaps;

import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.mapper.MappedFieldType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.opensearch.index.IndexService;
import org.opensearch.indices.IndicesService;

/** Stand-in for the host's answer to field capabilities: field → type → capabilities. */
public class FieldCapabilitiesResponse {
  private final String[] indices;
  private final Map<String, Map<String, FieldCapabilities>> fields;

  public FieldCapabilitiesResponse(
      String[] indices, Map<String, Map<String, FieldCapabilities>> fields) {
    this.indices = indices;
    this.fields = fields;
  }

  /** The capabilities of the requested fields in the indices that the request names. */
  public static FieldCapabilitiesResponse of(IndicesService service,
      FieldCapabilitiesRequest request) {
    List<IndexService> matched =
        service.resolve(request.indices(), IndicesOptions.strictExpandOpen());
    Map<String, Map<String, List<String>>> found = new TreeMap<>();
    Map<String, Boolean> aggregatable = new LinkedHashMap<>();
    for (IndexService index : matched) {
      for (MappedFieldType type : index.mapperService().fieldTypes()) {
        for (String pattern : request.fields()) {
          if (type.name().matches(pattern.replace(".", "\\.").replace("*", ".*"))) {
            found.computeIfAbsent(type.name(), n -> new TreeMap<>())
                .computeIfAbsent(type.typeName(), t -> new ArrayList<>())
                .add(index.index().getName());
            aggregatable.merge(type.name() + "/" + type.typeName(), type.hasDocValues(),
                Boolean::logicalAnd);
            break;
          }
        }
      }
    }
    Map<String, Map<String, FieldCapabilities>> fields = new TreeMap<>();
    found.forEach((name, types) -> types.forEach((type, in) -> fields
        .computeIfAbsent(name, n -> new TreeMap<>())
        .put(type, new FieldCapabilities(name, type, !type.equals("binary"),
            aggregatable.get(name + "/" + type),
            types.size() == 1 && in.size() == matched.size() ? null
                : in.toArray(String[]::new)))));
    return new FieldCapabilitiesResponse(
        matched.stream().map(i -> i.index().getName()).toArray(String[]::new), fields);
  }

  /** The indices that the request matched. */
  public String[] getIndices() {
    return indices;
  }

  public Map<String, Map<String, FieldCapabilities>> get() {
    return fields;
  }
}
