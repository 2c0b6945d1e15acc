package io.skylite.graph.cch;

import java.util.Arrays;
import java.util.Objects;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * Stand-in for the host's query of the documents whose integral doc value in a field is one of
 * the given network nodes (those within reach, with their costs index-aligned).
 */
public final class NetworkDistanceQuery extends Query {
  private final String field;
  private final long[] nodes;
  private final long[] costs;
  private final long max;

  public NetworkDistanceQuery(String field, long[] nodes, long[] costs, long max) {
    this.field = field;
    this.nodes = nodes;
    this.costs = costs;
    this.max = max;
  }

  @Override
  public Query rewrite(IndexSearcher searcher) {
    return SortedNumericDocValuesField.newSlowSetQuery(field, nodes);
  }

  @Override
  public void visit(QueryVisitor visitor) {
    if (visitor.acceptField(field)) {
      visitor.visitLeaf(this);
    }
  }

  @Override
  public String toString(String defaultField) {
    return "network_distance(" + field + ", " + nodes.length + " nodes within " + max + ")";
  }

  @Override
  public boolean equals(Object o) {
    return sameClassAs(o) && field.equals(((NetworkDistanceQuery) o).field)
        && Arrays.equals(nodes, ((NetworkDistanceQuery) o).nodes)
        && Arrays.equals(costs, ((NetworkDistanceQuery) o).costs)
        && max == ((NetworkDistanceQuery) o).max;
  }

  @Override
  public int hashCode() {
    return Objects.hash(classHash(), field, Arrays.hashCode(nodes), max);
  }
}
