package io.skylite.core.action.search;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.search.SearchHits;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;

/** Stand-in for the host's answer to a search: the hits, the time taken and the shard counts. */
public class SearchResponse implements ToXContentObject {
  private final SearchHits hits;
  private final long tookInMillis;
  private final int totalShards;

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
    return builder.endObject();
  }
}
