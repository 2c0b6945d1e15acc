package org.opensearch.index.query;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/** Stand-in for the host's {@code match_all} query. */
public class MatchAllQueryBuilder extends AbstractQueryBuilder<MatchAllQueryBuilder> {
  public static final String NAME = "match_all";

  public MatchAllQueryBuilder() {}

  public MatchAllQueryBuilder(StreamInput in) throws IOException {
    super(in);
  }

  public static MatchAllQueryBuilder fromXContent(XContentParser parser) throws IOException {
    MatchAllQueryBuilder query = new MatchAllQueryBuilder();
    if (!QueryParsing.body(parser, query).isEmpty()) {
      // Any other key throws an IllegalArgumentException here, where the host wraps its parse
      // error in a ParsingException.
      throw new IllegalArgumentException("[" + NAME + "] query takes only [boost] and [_name]");
    }
    return query;
  }

  @Override
  protected void doWriteTo(StreamOutput out) {}

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject(NAME);
    printBoostAndQueryName(builder);
    builder.endObject();
  }

  @Override
  protected Query doToQuery(QueryShardContext context) {
    return new MatchAllDocsQuery();
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected boolean doEquals(MatchAllQueryBuilder other) {
    return true;
  }

  @Override
  protected int doHashCode() {
    return 0;
  }
}
