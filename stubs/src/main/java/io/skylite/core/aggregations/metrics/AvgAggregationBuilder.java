/*
 * Declares the avg builder: a parser with the fields from
 * ValuesSourceAggregationBuilder.declareFields, and a registration of NUMERIC under its registry
 * key with the name string as supplier. Its factory creates an AvgAggregator with the config's
 * format, passing a null values source when the field is unmapped. It writes no extra fields to
 * the stream or to the rendered body.
 */
package io.skylite.core.aggregations.metrics;

import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregationContext;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.AggregatorFactory;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.values.CoreValuesSourceType;
import io.skylite.core.aggregations.values.NumericValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.aggregations.values.ValuesSourceType;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.search.internal.SearchExecutionContext;
import io.skylite.core.xcontent.ObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.Map;
import org.opensearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.opensearch.search.aggregations.support.ValuesSourceAggregatorFactory;

/** Stand-in for the host's {@code avg} metric: the mean of a numeric field's values. */
public class AvgAggregationBuilder
    extends ValuesSourceAggregationBuilder.LeafOnly<NumericValuesSource, AvgAggregationBuilder> {
  public static final String NAME = "avg";
  public static final AggregationRegistry.RegistryKey<Object> REGISTRY_KEY =
      new AggregationRegistry.RegistryKey<>(NAME, Object.class);
  public static final ObjectParser<AvgAggregationBuilder, String> PARSER =
      ObjectParser.fromBuilder(NAME, AvgAggregationBuilder::new);

  static {
    ValuesSourceAggregationBuilder.declareFields(PARSER, false, true, false);
  }

  public AvgAggregationBuilder(String name) {
    super(name);
  }

  private AvgAggregationBuilder(
      AvgAggregationBuilder clone, AggregatorFactories.Builder factories, Map<String, Object> meta) {
    super(clone, factories, meta);
  }

  public AvgAggregationBuilder(StreamInput in) throws IOException {
    super(in);
  }

  public static void registerAggregators(AggregationRegistry.Builder builder) {
    builder.register(REGISTRY_KEY, CoreValuesSourceType.NUMERIC, NAME, true);
  }

  @Override
  protected void innerWriteTo(StreamOutput out) {}

  @Override
  protected ValuesSourceType defaultValueSourceType() {
    return CoreValuesSourceType.NUMERIC;
  }

  @Override
  protected AggregationRegistry.RegistryKey<?> getRegistryKey() {
    return REGISTRY_KEY;
  }

  @Override
  protected AggregationBuilder shallowCopy(
      AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata) {
    return new AvgAggregationBuilder(this, factoriesBuilder, metadata);
  }

  @Override
  public String getType() {
    return NAME;
  }

  @Override
  public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) {
    return builder;
  }

  @Override
  protected ValuesSourceAggregatorFactory innerBuild(
      AggregationContext context,
      ValuesSourceConfig config,
      AggregatorFactory parent,
      AggregatorFactories.Builder subFactoriesBuilder)
      throws IOException {
    return new ValuesSourceAggregatorFactory(
        name, config, context, parent, subFactoriesBuilder, metadata) {
      @Override
      protected AvgAggregator createUnmapped(
          SearchExecutionContext searchContext,
          io.skylite.core.aggregations.Aggregator parent,
          Map<String, Object> metadata)
          throws IOException {
        return new AvgAggregator(name, searchContext, parent, null, config.format(), metadata);
      }

      @Override
      protected AvgAggregator doCreateInternal(
          SearchExecutionContext searchContext,
          io.skylite.core.aggregations.Aggregator parent,
          CardinalityUpperBound cardinality,
          Map<String, Object> metadata)
          throws IOException {
        return new AvgAggregator(
            name,
            searchContext,
            parent,
            (NumericValuesSource) config.getValuesSource(),
            config.format(),
            metadata);
      }
    };
  }
}
