package io.skylite.core.search.internal;

import io.skylite.core.common.util.BigArrays;

/** Stand-in for the host's per-shard search context handed to aggregators. */
public class SearchExecutionContext {
  public BigArrays bigArrays() {
    return BigArrays.NON_RECYCLING_INSTANCE;
  }
}
