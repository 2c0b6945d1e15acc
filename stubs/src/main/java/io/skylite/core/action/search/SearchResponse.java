package io.skylite.core.action.search;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.aggregations.Aggregations;
import io.skylite.core.aggregations.InternalAggregations;
import io.skylite.core.search.SearchHits;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;

/**
 * Stand-in for the host's answer to a search: the hits, the time taken, the shard counts and the
 * aggregations.
 */
public class SearchResponse implements ToXContentObject {
  private final SearchHits hits;
  private final long tookInMillis;
  private final int totalShards;
  private InternalAggregations aggregations;

  public SearchResponse(SearchHits hits, long tookInMillis, int totalShards) {
    this.hits = hits;
    this.tookInMillis = tookInMillis;
    this.totalShards = totalShards;
  }

  public SearchHits getHits() {
    return hits;
  }

  public TimeValue getTook() {
    return new TimeValue(tookInMillis);
  }

  /** The aggregations' results, null when none were asked for. */
  public Aggregations getAggregations() {
    return aggregations;
  }

  public void aggregations(InternalAggregations aggregations) {
    this.aggregations = aggregations;
  }

  /** Searches here run to the end: never timed out. */
  public boolean isTimedOut() {
    return false;
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject().field("took", tookInMillis).field("timed_out", isTimedOut());
    builder.startObject("_shards").field("total", totalShards).field("successful", totalShards)
        .field("skipped", 0).field("failed", 0).endObject();
    hits.toXContent(builder, params);
    if (aggregations != null) {
      aggregations.toXContent(builder.startObject("aggregations"), params).endObject();
    }
    return builder.endObject();
  }
}
