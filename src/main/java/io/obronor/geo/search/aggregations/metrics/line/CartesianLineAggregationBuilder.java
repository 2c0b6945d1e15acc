/*
 * Configures the "line" aggregation over Cartesian point fields. It gives the shared
 * LineAggregationBuilder the POINT values source type, the CARTESIAN vertex encoding and the
 * registry key, and it registers CartesianLineAggregator for Cartesian point values.
 * InternalCartesianLine returns the same NAME as its writeable name, which ties requests and
 * results to one name.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.values.CartesianValuesSourceType;
import io.skylite.core.aggregations.values.ValuesSourceType;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.xcontent.ObjectParser;

import java.io.IOException;
import java.util.Map;

/**
 * Cartesian variant of {@link LineAggregationBuilder}, reading Cartesian
 * point fields.
 */
public class CartesianLineAggregationBuilder
    extends LineAggregationBuilder<CartesianLineAggregationBuilder> {

  public static final String NAME = "line";

  public static final AggregationRegistry.RegistryKey<LineAggregatorSupplier> REGISTRY_KEY =
      new AggregationRegistry.RegistryKey<>(NAME, LineAggregatorSupplier.class);

  public static final ObjectParser<CartesianLineAggregationBuilder, String> PARSER =
      ObjectParser.fromBuilder(NAME, CartesianLineAggregationBuilder::new);

  static {
    // Static initializers run in textual order, so this block must stay below PARSER's assignment;
    // declareLineFields adds to PARSER the options shared by every line builder.
    declareLineFields(PARSER);
  }

  public static void registerAggregators(AggregationRegistry.Builder builder) {
    builder.register(
        REGISTRY_KEY,
        CartesianValuesSourceType.POINT,
        CartesianLineAggregator::new,
        true);
  }

  public CartesianLineAggregationBuilder(String name) {
    super(name);
  }

  /**
   * Used by shallowCopy, which passes this builder as the clone together with the replacement
   * sub-aggregation factories and metadata.
   */
  protected CartesianLineAggregationBuilder(
      CartesianLineAggregationBuilder clone, AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata) {
    super(clone, factoriesBuilder, metadata);
  }

  public CartesianLineAggregationBuilder(StreamInput in) throws IOException {
    super(in);
  }

  @Override
  protected AggregationBuilder shallowCopy(AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata) {
    return new CartesianLineAggregationBuilder(this, factoriesBuilder, metadata);
  }

  @Override
  protected ValuesSourceType defaultValueSourceType() {
    return CartesianValuesSourceType.POINT;
  }

  @Override
  protected VertexEncoding encoding() {
    return VertexEncoding.CARTESIAN;
  }

  @Override
  protected AggregationRegistry.RegistryKey<LineAggregatorSupplier> lineRegistryKey() {
    return REGISTRY_KEY;
  }

  @Override
  protected LineAggregatorSupplier unmappedSupplier() {
    // Unmapped fields use the same aggregator constructor; because readsRawDocValues requires
    // config.hasValues(), that aggregator does not take the raw doc-values path.
    return CartesianLineAggregator::new;
  }

  @Override
  protected AggregationRegistry.RegistryKey<?> getRegistryKey() {
    return REGISTRY_KEY;
  }

  @Override
  public String getType() {
    return NAME;
  }
}
