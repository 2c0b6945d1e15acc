package io.skylite.core.search;

import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.search.builder.SearchSourceBuilder;

/** Stand-in for the host's search request: the indices, how they resolve, and the search body. */
public class SearchRequest {
  private String[] indices;
  private IndicesOptions indicesOptions = IndicesOptions.strictExpandOpen();
  private SearchSourceBuilder source;

  public SearchRequest(String... indices) {
    this.indices = indices;
  }

  public String[] indices() {
    return indices;
  }

  /**
   * Neither this method nor the constructor checks its input. Null arrays and null names are
   * stored as given, whereas the host rejects them.
   */
  public SearchRequest indices(String... indices) {
    this.indices = indices;
    return this;
  }

  public IndicesOptions indicesOptions() {
    return indicesOptions;
  }

  public SearchRequest indicesOptions(IndicesOptions indicesOptions) {
    this.indicesOptions = indicesOptions;
    return this;
  }

  /** The body, or null. */
  public SearchSourceBuilder source() {
    return source;
  }

  public SearchRequest source(SearchSourceBuilder source) {
    this.source = source;
    return this;
  }
}
