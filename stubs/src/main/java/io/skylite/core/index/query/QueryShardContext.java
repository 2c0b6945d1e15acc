package io.skylite.core.index.query;

import io.skylite.core.index.Index;
import io.skylite.core.mapper.MappedFieldType;
import org.apache.lucene.index.IndexReader;
import org.opensearch.index.IndexService;

/** Stand-in for the host's context of turning a query builder into a Lucene query on a shard. */
public class QueryShardContext extends QueryRewriteContext {
  private final IndexService indexService;
  private final IndexReader reader;

  public QueryShardContext(IndexService indexService, IndexReader reader) {
    this.indexService = indexService;
    this.reader = reader;
  }

  public IndexService indexService() {
    return indexService;
  }

  /** The mapped field of that name, or null when unmapped. */
  public MappedFieldType getFieldType(String name) {
    return indexService.mapperService().fieldType(name);
  }

  public Index getFullyQualifiedIndex() {
    return indexService.index();
  }

  /** The setting {@code search.allow_expensive_queries}, true on this node. */
  public boolean allowExpensiveQueries() {
    return true;
  }

  public IndexReader getIndexReader() {
    return reader;
  }
}
