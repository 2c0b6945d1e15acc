package io.skylite.core.action.support;

import io.skylite.core.rest.RestRequest;

/** Stand-in for the host's options of how index names and wildcards resolve. */
public record IndicesOptions(
    boolean ignoreUnavailable, boolean allowNoIndices, boolean expandWildcardsOpen,
    boolean expandWildcardsClosed) {

  public static IndicesOptions fromOptions(
      boolean ignoreUnavailable, boolean allowNoIndices, boolean expandOpen,
      boolean expandClosed) {
    return new IndicesOptions(ignoreUnavailable, allowNoIndices, expandOpen, expandClosed);
  }

  /** Missing indices are skipped; wildcards expand to open indices. */
  public static IndicesOptions lenientExpandOpen() {
    return new IndicesOptions(true, true, true, false);
  }

  /** Missing indices fail; wildcards expand to open indices. */
  public static IndicesOptions strictExpandOpen() {
    return new IndicesOptions(false, true, true, false);
  }

  /** The options a request's {@code ignore_unavailable}, {@code allow_no_indices} and
   * {@code expand_wildcards} set, over the defaults. */
  public static IndicesOptions fromRequest(RestRequest request, IndicesOptions defaults) {
    String expand = request.param("expand_wildcards");
    boolean open = expand == null ? defaults.expandWildcardsOpen()
        : expand.contains("open") || expand.contains("all");
    boolean closed = expand == null ? defaults.expandWildcardsClosed()
        : expand.contains("closed") || expand.contains("all");
    return new IndicesOptions(
        request.paramAsBoolean("ignore_unavailable", defaults.ignoreUnavailable()),
        request.paramAsBoolean("allow_no_indices", defaults.allowNoIndices()), open, closed);
  }
}
