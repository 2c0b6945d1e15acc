package io.skylite.core.index.query;

import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import org.apache.lucene.search.Query;

/**
 * Stand-in for the host's query builder: parsed from the query DSL, rewritten on the coordinating
 * side, sent to each shard as bytes (under its writeable name) and turned into a Lucene query there.
 */
public interface QueryBuilder extends NamedWriteable, ToXContentObject {
  Query toQuery(QueryShardContext context) throws IOException;

  /** This builder, or a rewritten one; rewriting stops when the same instance comes back. */
  QueryBuilder rewrite(QueryRewriteContext context) throws IOException;

  /** Parses {@code {"<name>": {...}}} through the registered queries. */
  static QueryBuilder parseInnerQueryBuilder(XContentParser parser) throws IOException {
    return QueryRegistry.parse(parser);
  }
}
