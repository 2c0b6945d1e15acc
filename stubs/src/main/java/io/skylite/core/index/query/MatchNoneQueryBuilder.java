/*
 * Matches no document, since toQuery gives a MatchNoDocsQuery; only boost and _name are parsed and
 * written, so any two with equal boost and name are equal.
 */
package io.skylite.core.index.query;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

/** Stand-in for the host's query that matches no document. */
public class MatchNoneQueryBuilder extends AbstractQueryBuilder<MatchNoneQueryBuilder> {
  public static final String NAME = "match_none";
  private static final ObjectParser<MatchNoneQueryBuilder, Void> PARSER =
      new ObjectParser<>(NAME, MatchNoneQueryBuilder::new);

  static {
    declareStandardFields(PARSER);
  }

  public MatchNoneQueryBuilder() {}

  public MatchNoneQueryBuilder(StreamInput in) throws IOException {
    super(in);
  }

  public static MatchNoneQueryBuilder fromXContent(XContentParser parser) throws IOException {
    return PARSER.parse(parser, null);
  }

  @Override
  protected void doWriteTo(StreamOutput out) {}

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject(NAME);
    printBoostAndQueryName(builder);
    builder.endObject();
  }

  @Override
  protected Query doToQuery(QueryShardContext context) {
    return new MatchNoDocsQuery();
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected boolean doEquals(MatchNoneQueryBuilder other) {
    return true;
  }

  @Override
  protected int doHashCode() {
    return 0;
  }
}
