package io.skylite.core.aggregations;

import io.skylite.core.common.ParsingException;
import io.skylite.core.xcontent.ContextParser;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host client's registry of parsers of rendered aggregation results: it reads
 * an {@code aggregations} object rendered with {@code typed_keys} ({@code "<type>#<name>"}).
 */
public class ParsedAggregations {
  private final Map<String, ContextParser<String, ? extends Aggregation>> parsers =
      new HashMap<>();

  public ParsedAggregations(List<AggregationSpec> specs) {
    for (AggregationSpec spec : specs) {
      if (spec.getParsedReader() != null) {
        parsers.put(spec.getName(), spec.getParsedReader());
      }
    }
  }

  /** Parses the object at the current token (advancing first when there is none). */
  public Aggregations parse(XContentParser parser) throws IOException {
    if (parser.currentToken() == null) {
      parser.nextToken();
    }
    List<Aggregation> aggregations = new ArrayList<>();
    while (parser.nextToken() == XContentParser.Token.FIELD_NAME) {
      String key = parser.currentName();
      int hash = key.indexOf('#');
      ContextParser<String, ? extends Aggregation> reader =
          hash < 0 ? null : parsers.get(key.substring(0, hash));
      if (reader == null) {
        throw new ParsingException(
            parser.getTokenLocation(), "Could not parse aggregation keyed as [" + key + "]");
      }
      parser.nextToken();
      aggregations.add(reader.parse(parser, key.substring(hash + 1)));
    }
    return new Aggregations(aggregations);
  }
}
