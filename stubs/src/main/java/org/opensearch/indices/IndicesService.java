package org.opensearch.indices;

import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.index.Index;
import io.skylite.core.index.IndexNotFoundException;
import io.skylite.core.mapper.MapperService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import org.opensearch.index.IndexService;

/** Stand-in for the host's indices of the node, by name. */
public class IndicesService {
  private final Map<String, IndexService> indices = new ConcurrentSkipListMap<>();

  /** Creates an index with the mapping's properties; the name must be new. */
  public IndexService createIndex(String name, Map<String, Object> properties) {
    // The host refuses more names than this check does, among them names starting with - or +,
    // names with spaces, slashes, quotes or #, and the names . and ..
    if (name.startsWith("_") || !name.equals(name.toLowerCase(java.util.Locale.ROOT))
        || name.contains(",") || name.contains("*")) {
      throw new IllegalArgumentException("Invalid index name [" + name + "]");
    }
    IndexService created = new IndexService(new Index(name), new MapperService(properties));
    if (indices.putIfAbsent(name, created) != null) {
      throw new IllegalArgumentException("index [" + name + "] already exists");
    }
    return created;
  }

  /** The index of that name, or null. */
  public IndexService indexService(String name) {
    return indices.get(name);
  }

  public IndexService indexServiceSafe(Index index) {
    IndexService service = indices.get(index.getName());
    if (service == null) {
      throw new IndexNotFoundException(index.getName());
    }
    return service;
  }

  /**
   * The indices that comma lists, wildcards and {@code _all} name, in name order within each
   * expression, as the options allow.
   */
  public List<IndexService> resolve(String[] expressions, IndicesOptions options) {
    Set<String> names = new LinkedHashSet<>();
    String[] all = expressions == null || expressions.length == 0 ? new String[] {"_all"}
        : expressions;
    for (String expression : all) {
      for (String e : expression.split(",")) {
        // A leading - is not read as an exclusion here, unlike the host; such an entry is looked
        // up as a plain name.
        if (e.equals("_all") || e.contains("*")) {
          String regex = e.equals("_all") ? ".*" : e.replace(".", "\\.").replace("*", ".*");
          indices.keySet().stream().filter(n -> options.expandWildcardsOpen() && n.matches(regex))
              .forEach(names::add);
        } else if (indices.containsKey(e)) {
          names.add(e);
        } else if (!options.ignoreUnavailable()) {
          throw new IndexNotFoundException(e);
        }
      }
    }
    if (names.isEmpty() && !options.allowNoIndices()) {
      throw new IndexNotFoundException(String.join(",", all));
    }
    List<IndexService> out = new ArrayList<>();
    names.forEach(n -> out.add(indices.get(n)));
    return out;
  }
}
