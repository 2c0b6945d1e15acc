package io.skylite.core.search.pipeline;

import io.skylite.core.search.SearchRequest;

/** Stand-in for the host's search processor that rewrites the request before the search. */
public interface SearchRequestProcessor extends SearchProcessor {
  SearchRequest processRequest(SearchRequest request) throws Exception;
}
