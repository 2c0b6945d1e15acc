package io.skylite.graph;

import java.util.List;

/**
 * Stand-in for the host's {@code graph_edge} field helpers: each value is one directed edge
 * {@code {"source": long, "target": long}}, kept as numeric doc values under
 * {@link #sourceField} and {@link #targetField}.
 */
public final class GraphEdgeField {
  /** The field types whose doc values are plain longs, so they can carry costs and node ids. */
  public static final List<String> INTEGRAL_TYPES = List.of("long", "integer", "short", "byte");

  private GraphEdgeField() {}

  public static boolean isIntegral(String typeName) {
    return INTEGRAL_TYPES.contains(typeName);
  }

  public static String sourceField(String graphField) {
    return graphField + ".source";
  }

  public static String targetField(String graphField) {
    return graphField + ".target";
  }
}
