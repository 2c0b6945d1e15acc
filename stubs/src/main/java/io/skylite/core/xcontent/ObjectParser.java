/*
 * Parses one JSON object into a value, either built for the call from the context or handed in,
 * running each declared field's parser in turn and then checking that every required set has at
 * least one of its fields present. Fields are looked up by their preferred name only, so this stub
 * rejects as unknown any other name a ParseField accepts, where the host's parser also matches
 * those names.
 */
package io.skylite.core.xcontent;

import io.skylite.core.ParseField;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Stand-in for the host's declarative parser of a JSON object into a value. */
public class ObjectParser<V, C> extends AbstractObjectParser<V, C> implements ContextParser<C, V> {

  /** What a field's value may be; the stand-in leaves the check to the value parsers. */
  public enum ValueType {
    STRING,
    INT,
    LONG,
    DOUBLE,
    BOOLEAN,
    STRING_ARRAY,
    DOUBLE_ARRAY,
    OBJECT,
    OBJECT_OR_STRING,
    INT_OR_NULL,
    VALUE
  }

  private record Entry<V, C>(ParseField field, FieldParser<V, C> parser) {}

  private interface FieldParser<V, C> {
    void parse(XContentParser parser, V value, C context) throws IOException;
  }

  private final String name;
  private final Function<C, V> valueBuilder;
  private final Map<String, Entry<V, C>> fields = new LinkedHashMap<>();
  private final List<String[]> requiredSets = new ArrayList<>();

  public ObjectParser(String name, Supplier<V> valueSupplier) {
    this(name, c -> valueSupplier.get());
  }

  private ObjectParser(String name, Function<C, V> valueBuilder) {
    this.name = name;
    this.valueBuilder = valueBuilder;
  }

  public static <V, C> ObjectParser<V, C> fromBuilder(String name, Function<C, V> valueBuilder) {
    return new ObjectParser<>(name, valueBuilder);
  }

  @Override
  public <T> void declareField(
      BiConsumer<V, T> consumer, ContextParser<C, T> parser, ParseField field, ValueType type) {
    fields.put(
        field.getPreferredName(),
        new Entry<>(field, (p, v, c) -> consumer.accept(v, parser.parse(p, c))));
  }

  @Override
  public void declareRequiredFieldSet(String... requiredSet) {
    requiredSets.add(requiredSet);
  }

  @Override
  public V parse(XContentParser parser, C context) throws IOException {
    return parse(parser, valueBuilder.apply(context), context);
  }

  /** Parses into the value given, from the object at the current token to its end. */
  public V parse(XContentParser parser, V value, C context) throws IOException {
    XContentParser.Token token = parser.currentToken();
    if (token == null) {
      token = parser.nextToken();
    }
    if (token != XContentParser.Token.START_OBJECT) {
      throw new XContentParseException(
          parser.getTokenLocation(), "[" + name + "] Expected START_OBJECT but was: " + token);
    }
    Set<String> seen = new HashSet<>();
    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      String field = parser.currentName();
      seen.add(field);
      Entry<V, C> entry = fields.get(field);
      if (entry == null) {
        throw new XContentParseException(
            parser.getTokenLocation(), "[" + name + "] unknown field [" + field + "]");
      }
      parser.nextToken();
      try {
        entry.parser().parse(parser, value, context);
      } catch (Exception e) {
        throw new XContentParseException(
            parser.getTokenLocation(), "[" + name + "] failed to parse field [" + field + "]", e);
      }
    }
    for (String[] requiredSet : requiredSets) {
      if (Arrays.stream(requiredSet).noneMatch(seen::contains)) {
        throw new XContentParseException(
            parser.getTokenLocation(),
            "[" + name + "] Required one of fields " + Arrays.toString(requiredSet)
                + ", but none were specified.");
      }
    }
    return value;
  }

  /** {@link #parse(XContentParser, Object)} without the checked exception. */
  public V apply(XContentParser parser, C context) {
    try {
      return parse(parser, context);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
