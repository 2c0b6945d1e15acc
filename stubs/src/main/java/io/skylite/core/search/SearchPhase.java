package io.skylite.core.search;

import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.index.query.QueryShardContext;
import java.io.IOException;
import java.util.List;
import org.apache.lucene.search.CollectorManager;

/**
 * A part of the stand-in's search that runs beside the hits (aggregations plug in here): a
 * collector over each shard's matching documents, whose shard results are then reduced across the
 * shards into the response. Register one with {@link SearchService#addPhase(SearchPhase)}.
 */
public interface SearchPhase {
  /**
   * The collectors of this phase on one shard, or null when the request does not ask for it. What
   * the manager reduces to is the shard's result; the searcher is open until then.
   */
  CollectorManager<?, ?> shardCollector(SearchRequest request, QueryShardContext context)
      throws IOException;

  /** Folds the shard results (in shard order; null where the phase did not run) into the response. */
  void reduce(SearchRequest request, List<Object> shardResults, SearchResponse response)
      throws IOException;
}
