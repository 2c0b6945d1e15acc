package io.skylite.core.search;

import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import org.apache.lucene.search.TotalHits;

/** Stand-in for the host's hits of a search: a page of them, and their total when tracked. */
public class SearchHits implements ToXContent {
  private final SearchHit[] hits;
  private final TotalHits totalHits;
  private final float maxScore;

  public SearchHits(SearchHit[] hits, TotalHits totalHits, float maxScore) {
    this.hits = hits;
    this.totalHits = totalHits;
    this.maxScore = maxScore;
  }

  public SearchHit[] getHits() {
    return hits;
  }

  /** Null when the total was not tracked. */
  public TotalHits getTotalHits() {
    return totalHits;
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject("hits");
    // The params are never read here, so rest_total_hits_as_int has no effect. The host would then
    // write the total as a bare number, while this stub always writes it as an object.
    if (totalHits != null) {
      builder.startObject("total").field("value", totalHits.value())
          .field("relation", totalHits.relation() == TotalHits.Relation.EQUAL_TO ? "eq" : "gte")
          .endObject();
    }
    if (Float.isNaN(maxScore)) {
      builder.nullField("max_score");
    } else {
      builder.field("max_score", (double) maxScore);
    }
    builder.startArray("hits");
    for (SearchHit hit : hits) {
      hit.toXContent(builder, params);
    }
    return builder.endArray().endObject();
  }
}
