/*
 * Configures the "geo_line" aggregation over geo-point fields. It gives LineAggregationBuilder the
 * GEOPOINT values source type, the GEO vertex encoding and the registry key, and it registers
 * GeoLineAggregator for geo-point values. InternalGeoLine reports the same NAME as its writeable
 * name, which keeps requests and results under one name.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.AggregationBuilder;
import io.skylite.core.aggregations.AggregationRegistry;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.values.GeoValuesSourceType;
import io.skylite.core.aggregations.values.ValuesSourceType;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.xcontent.ObjectParser;

import java.io.IOException;
import java.util.Map;

/**
 * Geographic variant of {@link LineAggregationBuilder}, reading geo-point
 * fields.
 */
public class GeoLineAggregationBuilder
    extends LineAggregationBuilder<GeoLineAggregationBuilder> {

  public static final String NAME = "geo_line";

  public static final AggregationRegistry.RegistryKey<LineAggregatorSupplier> REGISTRY_KEY =
      new AggregationRegistry.RegistryKey<>(NAME, LineAggregatorSupplier.class);

  public static final ObjectParser<GeoLineAggregationBuilder, String> PARSER =
      ObjectParser.fromBuilder(NAME, GeoLineAggregationBuilder::new);

  static {
    // Static initializers run in textual order, so this block must stay below PARSER's assignment;
    // declareLineFields adds to PARSER the options shared by every line builder.
    declareLineFields(PARSER);
  }

  public static void registerAggregators(AggregationRegistry.Builder builder) {
    builder.register(
        REGISTRY_KEY,
        GeoValuesSourceType.GEOPOINT,
        GeoLineAggregator::new,
        true);
  }

  public GeoLineAggregationBuilder(String name) {
    super(name);
  }

  /**
   * Used by shallowCopy, which passes this builder as the clone together with the replacement
   * sub-aggregation factories and metadata.
   */
  protected GeoLineAggregationBuilder(
      GeoLineAggregationBuilder clone, AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata) {
    super(clone, factoriesBuilder, metadata);
  }

  public GeoLineAggregationBuilder(StreamInput in) throws IOException {
    super(in);
  }

  @Override
  protected AggregationBuilder shallowCopy(AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metadata) {
    return new GeoLineAggregationBuilder(this, factoriesBuilder, metadata);
  }

  @Override
  protected ValuesSourceType defaultValueSourceType() {
    return GeoValuesSourceType.GEOPOINT;
  }

  @Override
  protected VertexEncoding encoding() {
    return VertexEncoding.GEO;
  }

  @Override
  protected AggregationRegistry.RegistryKey<LineAggregatorSupplier> lineRegistryKey() {
    return REGISTRY_KEY;
  }

  @Override
  protected LineAggregatorSupplier unmappedSupplier() {
    // Unmapped fields use the same aggregator constructor; because readsRawDocValues requires
    // config.hasValues(), that aggregator does not read raw doc values.
    return GeoLineAggregator::new;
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
