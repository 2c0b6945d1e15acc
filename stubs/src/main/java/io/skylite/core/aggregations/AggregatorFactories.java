/*
 * Turns an aggregations object into builders, and the builders into per-shard factories and
 * aggregators. parseAggregators reads each named entry. An entry must have exactly one type key,
 * whose parser comes from the static table that registerParser fills. It may also have meta and
 * one nested aggs or aggregations object, which is parsed by recursion. A runtime failure in a
 * type parser becomes a ParsingException, and each entry is validated before it is added. The
 * Builder keeps siblings in declaration order and rejects a repeated name. It writes itself as a
 * count followed by named writeables. build hands each builder the same context and parent, and
 * createAggregators then makes one aggregator per factory.
 */
package io.skylite.core.aggregations;

import io.skylite.core.common.ParsingException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.search.internal.SearchExecutionContext;
import io.skylite.core.xcontent.ContextParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's set of sibling aggregation factories, and the parser of an {@code aggs}
 * body into their builders.
 */
public class AggregatorFactories {
  /** The parsers of the known aggregation types, filled at node start. */
  private static final Map<String, ContextParser<String, ? extends AggregationBuilder>> PARSERS =
      new ConcurrentHashMap<>();

  private final AggregatorFactory[] factories;

  private AggregatorFactories(AggregatorFactory[] factories) {
    this.factories = factories;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static void registerParser(
      String type, ContextParser<String, ? extends AggregationBuilder> parser) {
    PARSERS.put(type, parser);
  }

  /** Creates one aggregator per factory, under {@code parent} (null at the top level). */
  public Aggregator[] createAggregators(
      SearchExecutionContext context, Aggregator parent, CardinalityUpperBound cardinality)
      throws IOException {
    Aggregator[] aggregators = new Aggregator[factories.length];
    for (int i = 0; i < factories.length; i++) {
      aggregators[i] = factories[i].create(context, parent, cardinality);
    }
    return aggregators;
  }

  /**
   * Parses {@code {"<name>": {"<type>": {...}, "meta"?: {...}, "aggs"?: {...}}, ...}} from its
   * START_OBJECT (advancing first when there is no current token).
   */
  public static Builder parseAggregators(XContentParser parser) throws IOException {
    XContentParser.Token token = parser.currentToken();
    if (token == null) {
      token = parser.nextToken();
    }
    if (token != XContentParser.Token.START_OBJECT) {
      throw new ParsingException(
          parser.getTokenLocation(), "Expected [START_OBJECT] for aggregations but found [" + token + "]");
    }
    Builder builder = new Builder();
    while (parser.nextToken() == XContentParser.Token.FIELD_NAME) {
      String name = parser.currentName();
      if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
        throw new ParsingException(
            parser.getTokenLocation(), "Aggregation definition for [" + name + "] must be an object");
      }
      AggregationBuilder aggregation = null;
      Map<String, Object> meta = null;
      Builder subs = null;
      while (parser.nextToken() == XContentParser.Token.FIELD_NAME) {
        String key = parser.currentName();
        parser.nextToken();
        if (key.equals(Aggregation.CommonFields.META.getPreferredName())) {
          meta = parser.map();
        } else if (key.equals("aggs") || key.equals("aggregations")) {
          if (subs != null) {
            throw new ParsingException(
                parser.getTokenLocation(), "Found two sub aggregation definitions under [" + name + "]");
          }
          subs = parseAggregators(parser);
        } else {
          if (aggregation != null) {
            throw new ParsingException(
                parser.getTokenLocation(),
                "Found two aggregation type definitions in [" + name + "]: ["
                    + aggregation.getType() + "] and [" + key + "]");
          }
          ContextParser<String, ? extends AggregationBuilder> typeParser = PARSERS.get(key);
          if (typeParser == null) {
            throw new ParsingException(
                parser.getTokenLocation(), "Unknown aggregation type [" + key + "] in [" + name + "]");
          }
          try {
            aggregation = typeParser.parse(parser, name);
          } catch (ParsingException e) {
            throw e;
          } catch (RuntimeException e) {
            throw new ParsingException(
                parser.getTokenLocation(), "[" + key + "] failed to parse aggregation [" + name + "]", e);
          }
        }
      }
      if (aggregation == null) {
        throw new ParsingException(
            parser.getTokenLocation(), "Missing definition for aggregation [" + name + "]");
      }
      if (meta != null) {
        aggregation.setMetadata(meta);
      }
      if (subs != null) {
        aggregation.subAggregations(subs);
      }
      aggregation.validate();
      builder.addAggregator(aggregation);
    }
    return builder;
  }

  /** The builders of sibling aggregations, in declaration order. */
  public static class Builder implements Writeable, ToXContent {
    private final Map<String, AggregationBuilder> builders = new LinkedHashMap<>();

    public Builder() {}

    public Builder(StreamInput in) throws IOException {
      int size = in.readVInt();
      for (int i = 0; i < size; i++) {
        addAggregator(in.readNamedWriteable(AggregationBuilder.class));
      }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      out.writeVInt(builders.size());
      for (AggregationBuilder builder : builders.values()) {
        out.writeNamedWriteable(builder);
      }
    }

    public Builder addAggregator(AggregationBuilder builder) {
      if (builders.putIfAbsent(builder.getName(), builder) != null) {
        throw new IllegalArgumentException(
            "Two sibling aggregations cannot have the same name: [" + builder.getName() + "]");
      }
      return this;
    }

    public Collection<AggregationBuilder> getAggregatorFactories() {
      return builders.values();
    }

    public Collection<PipelineAggregationBuilder> getPipelineAggregatorFactories() {
      return List.of();
    }

    public int count() {
      return builders.size();
    }

    /** Builds the factories on a shard, as children of {@code parent}. */
    public AggregatorFactories build(AggregationContext context, AggregatorFactory parent)
        throws IOException {
      AggregatorFactory[] factories = new AggregatorFactory[builders.size()];
      int i = 0;
      for (AggregationBuilder builder : builders.values()) {
        factories[i++] = builder.build(context, parent);
      }
      return new AggregatorFactories(factories);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
      builder.startObject();
      for (AggregationBuilder aggregation : builders.values()) {
        aggregation.toXContent(builder, params);
      }
      return builder.endObject();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Builder other && builders.equals(other.builders);
    }

    @Override
    public int hashCode() {
      return builders.hashCode();
    }
  }
}
