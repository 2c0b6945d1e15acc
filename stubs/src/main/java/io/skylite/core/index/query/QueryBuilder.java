package io.skylite.core.index.query;

import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.List;
import org.apache.lucene.search.Query;

/**
 * Stand-in for the host's query builder: parsed from the query DSL, rewritten on the coordinating
 * side, sent to each shard as bytes (under its writeable name) and turned into a Lucene query there.
 */
public interface QueryBuilder extends NamedWriteable, ToXContentObject {
  Query toQuery(QueryShardContext context) throws IOException;

  /** This builder, or a rewritten one; rewriting stops when the same instance comes back. */
  QueryBuilder rewrite(QueryRewriteContext context) throws IOException;

  /** The builders nested in this one (a bool query's clauses); none by default. */
  default List<QueryBuilder> innerQueries() {
    return List.of();
  }

  /**
   * Hands this builder to the visitor, then each nested builder, down the tree, to a fresh visitor
   * of the same kind; returns the visitor's answer for this builder.
   */
  default <V extends CheckedQueryShapeVisitor<V, R, E>, R, E extends Exception> R visit(
      CheckedQueryShapeVisitor<V, R, E> visitor) throws E {
    R result = visitor.visit(this);
    for (QueryBuilder inner : innerQueries()) {
      inner.visit(visitor.newInstance());
    }
    return result;
  }

  /** Parses {@code {"<name>": {...}}} through the registered queries. */
  static QueryBuilder parseInnerQueryBuilder(XContentParser parser) throws IOException {
    return QueryRegistry.parse(parser);
  }
}
