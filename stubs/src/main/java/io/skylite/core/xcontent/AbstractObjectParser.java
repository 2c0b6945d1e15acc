package io.skylite.core.xcontent;

import io.skylite.common.CheckedFunction;
import io.skylite.core.ParseField;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Stand-in for the host's declarations of the fields of an object parser. */
public abstract class AbstractObjectParser<V, C> {

  public abstract <T> void declareField(
      BiConsumer<V, T> consumer,
      ContextParser<C, T> parser,
      ParseField field,
      ObjectParser.ValueType type);

  /** Requires at least one of these fields in every parsed object. */
  public abstract void declareRequiredFieldSet(String... requiredSet);

  public <T> void declareField(
      BiConsumer<V, T> consumer,
      CheckedFunction<XContentParser, T, IOException> parser,
      ParseField field,
      ObjectParser.ValueType type) {
    declareField(consumer, (p, c) -> parser.apply(p), field, type);
  }

  public void declareInt(BiConsumer<V, Integer> consumer, ParseField field) {
    declareField(consumer, XContentParser::intValue, field, ObjectParser.ValueType.INT);
  }

  public void declareLong(BiConsumer<V, Long> consumer, ParseField field) {
    declareField(consumer, XContentParser::longValue, field, ObjectParser.ValueType.LONG);
  }

  public void declareDouble(BiConsumer<V, Double> consumer, ParseField field) {
    declareField(consumer, XContentParser::doubleValue, field, ObjectParser.ValueType.DOUBLE);
  }

  public void declareBoolean(BiConsumer<V, Boolean> consumer, ParseField field) {
    declareField(consumer, XContentParser::booleanValue, field, ObjectParser.ValueType.BOOLEAN);
  }

  public void declareString(BiConsumer<V, String> consumer, ParseField field) {
    declareField(consumer, XContentParser::text, field, ObjectParser.ValueType.STRING);
  }

  public void declareStringArray(BiConsumer<V, List<String>> consumer, ParseField field) {
    declareField(
        consumer, p -> array(p, XContentParser::text), field, ObjectParser.ValueType.STRING_ARRAY);
  }

  public void declareDoubleArray(BiConsumer<V, List<Double>> consumer, ParseField field) {
    declareField(
        consumer,
        p -> array(p, XContentParser::doubleValue),
        field,
        ObjectParser.ValueType.DOUBLE_ARRAY);
  }

  /** An array of values, or one value standing alone. */
  private static <T> List<T> array(
      XContentParser p, CheckedFunction<XContentParser, T, IOException> element)
      throws IOException {
    List<T> values = new ArrayList<>();
    if (p.currentToken() == XContentParser.Token.START_ARRAY) {
      while (p.nextToken() != XContentParser.Token.END_ARRAY) {
        values.add(element.apply(p));
      }
    } else {
      values.add(element.apply(p));
    }
    return values;
  }
}
