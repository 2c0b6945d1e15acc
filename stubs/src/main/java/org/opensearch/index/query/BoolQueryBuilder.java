/*
 * Unlike OpenSearch, this stub has no adjust_pure_negative option. It takes minimum_should_match
 * only as a whole number, so a string such as "75%" is not accepted.
 */
package org.opensearch.index.query;

import io.skylite.core.common.ParsingException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.index.query.QueryRewriteContext;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Stand-in for the host's {@code bool} query: {@code must}, {@code filter}, {@code should} and
 * {@code must_not} clauses, and {@code minimum_should_match}.
 */
public class BoolQueryBuilder extends AbstractQueryBuilder<BoolQueryBuilder> {
  public static final String NAME = "bool";
  private static final String[] KINDS = {"must", "filter", "should", "must_not"};
  private static final BooleanClause.Occur[] OCCURS = {BooleanClause.Occur.MUST,
      BooleanClause.Occur.FILTER, BooleanClause.Occur.SHOULD, BooleanClause.Occur.MUST_NOT};

  /** The clauses, by kind in the order of {@link #KINDS}. */
  private final List<List<QueryBuilder>> clauses =
      List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
  private Integer minimumShouldMatch;

  public BoolQueryBuilder() {}

  public BoolQueryBuilder(StreamInput in) throws IOException {
    super(in);
    for (List<QueryBuilder> kind : clauses) {
      for (int i = in.readVInt(); i > 0; i--) {
        kind.add(in.readNamedWriteable(QueryBuilder.class));
      }
    }
    minimumShouldMatch = in.readBoolean() ? in.readVInt() : null;
  }

  /**
   * OpenSearch also offers must(QueryBuilder) and mustNot(QueryBuilder) adders and a mustNot()
   * getter. This stub adds only filter and should clauses here, so must and must_not clauses come
   * only from parsing or the stream.
   */
  public BoolQueryBuilder filter(QueryBuilder query) {
    clauses.get(1).add(query);
    return this;
  }

  public BoolQueryBuilder should(QueryBuilder query) {
    clauses.get(2).add(query);
    return this;
  }

  public List<QueryBuilder> must() {
    return clauses.get(0);
  }

  public List<QueryBuilder> filter() {
    return clauses.get(1);
  }

  public List<QueryBuilder> should() {
    return clauses.get(2);
  }

  @Override
  public List<QueryBuilder> innerQueries() {
    return clauses.stream().flatMap(List::stream).toList();
  }

  public BoolQueryBuilder minimumShouldMatch(int minimumShouldMatch) {
    this.minimumShouldMatch = minimumShouldMatch;
    return this;
  }

  public static BoolQueryBuilder fromXContent(XContentParser parser) throws IOException {
    BoolQueryBuilder query = new BoolQueryBuilder();
    while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
      String name = parser.currentName();
      XContentParser.Token token = parser.nextToken();
      int kind = List.of(KINDS).indexOf(name);
      if (kind >= 0 && token == XContentParser.Token.START_ARRAY) {
        while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
          query.clauses.get(kind).add(QueryBuilder.parseInnerQueryBuilder(parser));
        }
      } else if (kind >= 0) {
        query.clauses.get(kind).add(QueryBuilder.parseInnerQueryBuilder(parser));
      } else if (name.equals("minimum_should_match")) {
        query.minimumShouldMatch(parser.intValue());
      } else if (name.equals(BOOST_FIELD.getPreferredName())) {
        query.boost((float) parser.doubleValue());
      } else if (name.equals(NAME_FIELD.getPreferredName())) {
        query.queryName(parser.text());
      } else {
        throw new ParsingException(parser.getTokenLocation(),
            "[" + NAME + "] query does not support [" + name + "]");
      }
    }
    return query;
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    for (List<QueryBuilder> kind : clauses) {
      out.writeVInt(kind.size());
      for (QueryBuilder query : kind) {
        out.writeNamedWriteable(query);
      }
    }
    out.writeBoolean(minimumShouldMatch != null);
    if (minimumShouldMatch != null) {
      out.writeVInt(minimumShouldMatch);
    }
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject(NAME);
    for (int i = 0; i < KINDS.length; i++) {
      if (!clauses.get(i).isEmpty()) {
        builder.startArray(KINDS[i]);
        for (QueryBuilder query : clauses.get(i)) {
          query.toXContent(builder, params);
        }
        builder.endArray();
      }
    }
    if (minimumShouldMatch != null) {
      builder.field("minimum_should_match", minimumShouldMatch.intValue());
    }
    printBoostAndQueryName(builder);
    builder.endObject();
  }

  /** A new bool when a clause rewrites to another builder; else this one. */
  @Override
  protected QueryBuilder doRewrite(QueryRewriteContext context) throws IOException {
    BoolQueryBuilder rewritten = new BoolQueryBuilder();
    boolean changed = false;
    for (int i = 0; i < KINDS.length; i++) {
      for (QueryBuilder query : clauses.get(i)) {
        QueryBuilder next = query.rewrite(context);
        changed |= next != query;
        rewritten.clauses.get(i).add(next);
      }
    }
    // OpenSearch rewrites a bool with no clauses at all to match_all. This stub returns it
    // unchanged, and it becomes a match-all query only in doToQuery.
    if (!changed) {
      return this;
    }
    rewritten.minimumShouldMatch = minimumShouldMatch;
    return rewritten.boost(boost()).queryName(queryName());
  }

  @Override
  protected Query doToQuery(QueryShardContext context) throws IOException {
    BooleanQuery.Builder bool = new BooleanQuery.Builder();
    for (int i = 0; i < KINDS.length; i++) {
      for (QueryBuilder query : clauses.get(i)) {
        bool.add(query.toQuery(context), OCCURS[i]);
      }
    }
    if (must().isEmpty() && filter().isEmpty() && should().isEmpty()) {
      bool.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
    }
    if (minimumShouldMatch != null) {
      bool.setMinimumNumberShouldMatch(minimumShouldMatch);
    }
    return bool.build();
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected boolean doEquals(BoolQueryBuilder other) {
    return clauses.equals(other.clauses)
        && Objects.equals(minimumShouldMatch, other.minimumShouldMatch);
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(clauses, minimumShouldMatch);
  }
}
