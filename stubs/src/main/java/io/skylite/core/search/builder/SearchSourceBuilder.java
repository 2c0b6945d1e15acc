package io.skylite.core.search.builder;

import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.PipelineAggregationBuilder;
import io.skylite.core.common.ParsingException;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.search.fetch.subphase.FetchSourceContext;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's search body: query, paging, total-hits tracking and what each hit
 * returns.
 */
public class SearchSourceBuilder {
  /** Totals are counted exactly up to this many hits, unless {@code track_total_hits} says. */
  public static final int DEFAULT_TRACK_TOTAL_HITS_UP_TO = 10_000;

  private QueryBuilder query;
  private int from = 0;
  private int size = 10;
  private int trackTotalHitsUpTo = DEFAULT_TRACK_TOTAL_HITS_UP_TO;
  private FetchSourceContext fetchSource;
  private final List<String> fetchFields = new ArrayList<>();
  private final List<String> docValueFields = new ArrayList<>();
  private AggregatorFactories.Builder aggregations;

  public SearchSourceBuilder() {}

  /** Reads a {@code _search} body. */
  public static SearchSourceBuilder fromXContent(XContentParser parser) throws IOException {
    SearchSourceBuilder source = new SearchSourceBuilder();
    if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
      throw new ParsingException(parser.getTokenLocation(), "a search body is an object");
    }
    while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
      String name = parser.currentName();
      XContentParser.Token token = parser.nextToken();
      switch (name) {
        case "query" -> source.query(QueryBuilder.parseInnerQueryBuilder(parser));
        case "from" -> source.from(parser.intValue());
        case "size" -> source.size(parser.intValue());
        case "track_total_hits" -> source.trackTotalHitsUpTo =
            token == XContentParser.Token.VALUE_BOOLEAN
                ? (parser.booleanValue() ? Integer.MAX_VALUE : -1) : parser.intValue();
        case "_source" -> source.fetchSource(FetchSourceContext.fromXContent(parser));
        case "fields" -> fieldNames(parser, name).forEach(source::fetchField);
        case "docvalue_fields" -> fieldNames(parser, name).forEach(source::docValueField);
        case "aggs", "aggregations" ->
            source.aggregations = AggregatorFactories.parseAggregators(parser);
        // Only the keys above are read. Body keys the host accepts, such as sort, highlight or
        // timeout, fail here as unknown.
        default -> throw new ParsingException(parser.getTokenLocation(),
            "Unknown key for a " + token + " in [" + name + "].");
      }
    }
    return source;
  }

  /** Field names, each a string or {"field": name}. */
  private static List<String> fieldNames(XContentParser parser, String option) throws IOException {
    if (parser.currentToken() != XContentParser.Token.START_ARRAY) {
      throw new ParsingException(parser.getTokenLocation(), "[" + option + "] must be an array");
    }
    List<String> names = new ArrayList<>();
    for (Object value : parser.list()) {
      // Only the name is kept. A format given beside it is dropped, whereas the host applies that
      // format to the returned values.
      names.add(value instanceof Map<?, ?> m ? String.valueOf(m.get("field")) : value.toString());
    }
    return names;
  }

  public QueryBuilder query() {
    return query;
  }

  public SearchSourceBuilder query(QueryBuilder query) {
    this.query = query;
    return this;
  }

  public int from() {
    return from;
  }

  public SearchSourceBuilder from(int from) {
    if (from < 0) {
      throw new IllegalArgumentException("[from] parameter cannot be negative, found [" + from + "]");
    }
    this.from = from;
    return this;
  }

  public int size() {
    return size;
  }

  public SearchSourceBuilder size(int size) {
    if (size < 0) {
      throw new IllegalArgumentException("[size] parameter cannot be negative, found [" + size + "]");
    }
    this.size = size;
    return this;
  }

  public SearchSourceBuilder trackTotalHits(boolean track) {
    trackTotalHitsUpTo = track ? Integer.MAX_VALUE : -1;
    return this;
  }

  /** How many hits are counted exactly; -1 when the total is not tracked. */
  public int trackTotalHitsUpTo() {
    return trackTotalHitsUpTo;
  }

  public SearchSourceBuilder fetchSource(boolean fetch) {
    return fetchSource(new FetchSourceContext(fetch, null, null));
  }

  public SearchSourceBuilder fetchSource(FetchSourceContext fetchSource) {
    this.fetchSource = fetchSource;
    return this;
  }

  /** Null when the whole source is fetched. */
  public FetchSourceContext fetchSource() {
    return fetchSource;
  }

  /** Asks for a field through the fields API (a name or a pattern). */
  public SearchSourceBuilder fetchField(String name) {
    fetchFields.add(name);
    return this;
  }

  public List<String> fetchFields() {
    return fetchFields;
  }

  public SearchSourceBuilder docValueField(String name) {
    docValueFields.add(name);
    return this;
  }

  public List<String> docValueFields() {
    return docValueFields;
  }

  public SearchSourceBuilder aggregation(AggregationBuilder aggregation) {
    if (aggregations == null) {
      aggregations = AggregatorFactories.builder();
    }
    aggregations.addAggregator(aggregation);
    return this;
  }

  /** The stand-in runs no pipeline aggregations. */
  public SearchSourceBuilder aggregation(PipelineAggregationBuilder aggregation) {
    throw new IllegalArgumentException("pipeline aggregations are not supported");
  }

  /** The aggregations, null when none were asked for. */
  public AggregatorFactories.Builder aggregations() {
    return aggregations;
  }
}
