package io.skylite.core.search.pipeline;

import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.search.SearchRequest;

/** Stand-in for the host's search processor that rewrites the response once hits are fetched. */
public interface SearchResponseProcessor extends SearchProcessor {
  SearchResponse processResponse(SearchRequest request, SearchResponse response) throws Exception;
}
