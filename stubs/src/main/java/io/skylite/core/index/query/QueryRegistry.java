package io.skylite.core.index.query;

import io.skylite.core.common.ParsingException;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.plugins.QuerySpec;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.GeoBoundingBoxQueryBuilder;
import org.opensearch.index.query.GeoShapeQueryBuilder;
import org.opensearch.index.query.IdsQueryBuilder;
import org.opensearch.index.query.MatchAllQueryBuilder;
import org.opensearch.index.query.TermQueryBuilder;
import org.opensearch.index.query.TermsQueryBuilder;

/**
 * Stand-in for the host's registry of the query DSL: the host's queries and those that plug-ins
 * register ({@link io.skylite.core.plugins.Plugin#getQueries()}), by name for parsing and as
 * named writeables for the trip to the shards.
 */
public final class QueryRegistry {
  private static final Map<String, QuerySpec<?>> QUERIES = new ConcurrentHashMap<>();

  /** The host's own queries. */
  public static final List<QuerySpec<?>> HOST_QUERIES = List.of(
      new QuerySpec<>(MatchAllQueryBuilder.NAME, MatchAllQueryBuilder::new,
          MatchAllQueryBuilder::fromXContent),
      new QuerySpec<>(IdsQueryBuilder.NAME, IdsQueryBuilder::new, IdsQueryBuilder::fromXContent),
      new QuerySpec<>(TermQueryBuilder.NAME, TermQueryBuilder::new,
          TermQueryBuilder::fromXContent),
      new QuerySpec<>(TermsQueryBuilder.NAME, TermsQueryBuilder::new,
          TermsQueryBuilder::fromXContent),
      new QuerySpec<>(BoolQueryBuilder.NAME, BoolQueryBuilder::new,
          BoolQueryBuilder::fromXContent),
      new QuerySpec<>(GeoBoundingBoxQueryBuilder.NAME, GeoBoundingBoxQueryBuilder::new,
          GeoBoundingBoxQueryBuilder::fromXContent),
      new QuerySpec<>(GeoShapeQueryBuilder.NAME, GeoShapeQueryBuilder::new,
          GeoShapeQueryBuilder::fromXContent));

  private QueryRegistry() {}

  /** Registers queries for parsing, and their readers in the node's named writeables. */
  public static void register(List<QuerySpec<?>> specs, NamedWriteableRegistry writeables) {
    for (QuerySpec<?> spec : specs) {
      QUERIES.put(spec.name(), spec);
      writeables.register(QueryBuilder.class, spec.name(), spec.reader());
    }
  }

  /** Parses {@code {"<name>": {...}}}, from the current token (or the next, when none). */
  static QueryBuilder parse(XContentParser parser) throws IOException {
    if (parser.currentToken() == null) {
      parser.nextToken();
    }
    if (parser.currentToken() != XContentParser.Token.START_OBJECT
        || parser.nextToken() != XContentParser.Token.FIELD_NAME) {
      throw new ParsingException(parser.getTokenLocation(), "[_na] query malformed, must start "
          + "with start_object and name the query");
    }
    String name = parser.currentName();
    QuerySpec<?> spec = QUERIES.get(name);
    if (spec == null) {
      throw new ParsingException(parser.getTokenLocation(), "unknown query [" + name + "]");
    }
    if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
      throw new ParsingException(parser.getTokenLocation(),
          "[" + name + "] query malformed, no start_object after query name");
    }
    QueryBuilder query;
    try {
      query = spec.parser().apply(parser);
    } catch (ClassCastException e) {
      throw new ParsingException(parser.getTokenLocation(), "[" + name + "] malformed query", e);
    }
    if (parser.nextToken() != XContentParser.Token.END_OBJECT) {
      throw new ParsingException(parser.getTokenLocation(), "[" + name
          + "] malformed query, expected [END_OBJECT] but found [" + parser.currentToken() + "]");
    }
    return query;
  }
}
