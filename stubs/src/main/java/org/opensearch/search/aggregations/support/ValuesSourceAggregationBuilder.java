/*
 * Holds the field, missing, value_type and format settings of a values-source aggregation. It
 * parses, serializes, renders and compares those settings, and resolves them into a config when
 * the aggregator factory is built.
 */
package org.opensearch.search.aggregations.support;

import io.skylite.core.ParseField;
import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.values.ValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.aggregations.values.ValuesSourceType;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.AbstractObjectParser;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host's builder of an aggregation over one field's values: {@code field},
 * {@code missing}, {@code value_type} and {@code format}, resolved into a {@link
 * ValuesSourceConfig} on each shard.
 */
public abstract class ValuesSourceAggregationBuilder<AB extends ValuesSourceAggregationBuilder<AB>>
    extends AggregationBuilder {
  private String field;
  private Object missing;
  private String valueType;
  private String format;

  protected ValuesSourceAggregationBuilder(String name) {
    super(name);
  }

  protected ValuesSourceAggregationBuilder(
      ValuesSourceAggregationBuilder<AB> clone,
      AggregatorFactories.Builder factoriesBuilder,
      Map<String, Object> metadata) {
    super(clone, factoriesBuilder, metadata);
    this.field = clone.field;
    this.missing = clone.missing;
    this.valueType = clone.valueType;
    this.format = clone.format;
  }

  protected ValuesSourceAggregationBuilder(StreamInput in) throws IOException {
    super(in);
    field = in.readOptionalString();
    missing = in.readGenericValue();
    valueType = in.readOptionalString();
    format = in.readOptionalString();
  }

  @Override
  protected final void doWriteTo(StreamOutput out) throws IOException {
    out.writeOptionalString(field);
    out.writeGenericValue(missing);
    out.writeOptionalString(valueType);
    out.writeOptionalString(format);
    innerWriteTo(out);
  }

  protected abstract void innerWriteTo(StreamOutput out) throws IOException;

  /** Declares {@code field} (required), {@code missing}, {@code value_type} and {@code format}. */
  public static <T> void declareFields(
      AbstractObjectParser<? extends ValuesSourceAggregationBuilder<?>, T> objectParser,
      boolean scriptable,
      boolean formattable,
      boolean timezoneAware) {
    declareFields(objectParser, scriptable, formattable, timezoneAware, true);
  }

  /** Declares the fields; {@code format} only when formattable. */
  public static <T> void declareFields(
      AbstractObjectParser<? extends ValuesSourceAggregationBuilder<?>, T> objectParser,
      boolean scriptable,
      boolean formattable,
      boolean timezoneAware,
      boolean fieldRequired) {
    // The scriptable and timezoneAware flags are ignored in this stub, so no script or time_zone
    // field is ever declared, unlike OpenSearch, which declares them when the flags are set.
    declare(objectParser, formattable, fieldRequired);
  }

  private static <V extends ValuesSourceAggregationBuilder<?>, T> void declare(
      AbstractObjectParser<V, T> parser, boolean formattable, boolean fieldRequired) {
    parser.declareString(ValuesSourceAggregationBuilder::field, ParseField.CommonFields.FIELD);
    parser.declareField(
        ValuesSourceAggregationBuilder::missing,
        ValuesSourceAggregationBuilder::anyValue,
        ParseField.CommonFields.MISSING,
        ObjectParser.ValueType.VALUE);
    parser.declareString(
        ValuesSourceAggregationBuilder::userValueTypeHint, ParseField.CommonFields.VALUE_TYPE);
    if (formattable) {
      parser.declareString(ValuesSourceAggregationBuilder::format, ParseField.CommonFields.FORMAT);
    }
    if (fieldRequired) {
      parser.declareRequiredFieldSet(ParseField.CommonFields.FIELD.getPreferredName());
    }
  }

  /** A number, string, object or array. */
  private static Object anyValue(XContentParser p) throws IOException {
    return switch (p.currentToken()) {
      case START_OBJECT -> p.map();
      case START_ARRAY -> p.list();
      default -> p.objectText();
    };
  }

  @SuppressWarnings("unchecked")
  public AB field(String field) {
    if (field == null) {
      throw new IllegalArgumentException("[field] must not be null: [" + name + "]");
    }
    this.field = field;
    return (AB) this;
  }

  public String field() {
    return field;
  }

  @SuppressWarnings("unchecked")
  public AB missing(Object missing) {
    this.missing = missing;
    return (AB) this;
  }

  public Object missing() {
    return missing;
  }

  @SuppressWarnings("unchecked")
  public AB userValueTypeHint(String valueType) {
    this.valueType = valueType;
    return (AB) this;
  }

  @SuppressWarnings("unchecked")
  public AB format(String format) {
    this.format = format;
    return (AB) this;
  }

  public String format() {
    return format;
  }

  /** The values-source type of an unmapped field. */
  protected abstract ValuesSourceType defaultValueSourceType();

  protected abstract AggregationRegistry.RegistryKey<?> getRegistryKey();

  @Override
  protected final AggregatorFactory doBuild(
      AggregationContext context,
      AggregatorFactory parent,
      AggregatorFactories.Builder subFactoriesBuilder)
      throws IOException {
    // Script and time zone are always passed as null here, so neither takes part in resolving the
    // config, unlike OpenSearch, where the builder can carry both.
    ValuesSourceConfig config =
        ValuesSourceConfig.resolveUnregistered(
            context, valueType, field, null, missing, null, format, defaultValueSourceType());
    context.getAggregationRegistry().getAggregator(getRegistryKey(), config);
    return innerBuild(context, config, parent, subFactoriesBuilder);
  }

  protected abstract ValuesSourceAggregatorFactory innerBuild(
      AggregationContext context,
      ValuesSourceConfig config,
      AggregatorFactory parent,
      AggregatorFactories.Builder subFactoriesBuilder)
      throws IOException;

  /** Writes {@code field}, {@code missing}, {@code value_type}, {@code format}, then the body. */
  @Override
  protected final XContentBuilder internalXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    // Only these four settings are written in this stub; OpenSearch also writes script and
    // time_zone when they are set.
    builder.startObject();
    if (field != null) {
      builder.field("field", field);
    }
    if (missing != null) {
      builder.field("missing", missing);
    }
    if (valueType != null) {
      builder.field("value_type", valueType);
    }
    if (format != null) {
      builder.field("format", format);
    }
    doXContentBody(builder, params);
    return builder.endObject();
  }

  public abstract XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params)
      throws IOException;

  @Override
  public boolean equals(Object o) {
    if (super.equals(o) == false) {
      return false;
    }
    ValuesSourceAggregationBuilder<?> other = (ValuesSourceAggregationBuilder<?>) o;
    return Objects.equals(field, other.field)
        && Objects.equals(missing, other.missing)
        && Objects.equals(valueType, other.valueType)
        && Objects.equals(format, other.format);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), field, missing, valueType, format);
  }

  /** A values-source aggregation that takes no sub-aggregations. */
  public abstract static class LeafOnly<
          VS extends ValuesSource, AB extends ValuesSourceAggregationBuilder<AB>>
      extends ValuesSourceAggregationBuilder<AB> {
    protected LeafOnly(String name) {
      super(name);
    }

    protected LeafOnly(
        LeafOnly<VS, AB> clone,
        AggregatorFactories.Builder factoriesBuilder,
        Map<String, Object> metadata) {
      super(clone, factoriesBuilder, metadata);
      if (factoriesBuilder.count() > 0) {
        throw refuseSubAggregations();
      }
    }

    protected LeafOnly(StreamInput in) throws IOException {
      super(in);
    }

    @Override
    public AB subAggregation(AggregationBuilder aggregation) {
      throw refuseSubAggregations();
    }

    private IllegalArgumentException refuseSubAggregations() {
      return new IllegalArgumentException(
          "Aggregator [" + name + "] of type [" + getType() + "] cannot accept sub-aggregations");
    }
  }
}
