package io.skylite.core.aggregations;

import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.aggregations.values.ValuesSourceType;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's registry of aggregator suppliers, by aggregation and values-source type.
 */
public class AggregationRegistry {
  private final Map<RegistryKey<?>, Map<ValuesSourceType, Object>> suppliers;

  private AggregationRegistry(Map<RegistryKey<?>, Map<ValuesSourceType, Object>> suppliers) {
    this.suppliers = suppliers;
  }

  /** The supplier registered for the config's values-source type; IAE when there is none. */
  public <T> T getAggregator(RegistryKey<T> key, ValuesSourceConfig config) {
    Object supplier = suppliers.getOrDefault(key, Map.of()).get(config.valueSourceType());
    if (supplier == null) {
      throw new IllegalArgumentException(
          (config.fieldType() == null
                  ? "Values source type [" + config.valueSourceType().typeName() + "]"
                  : "Field [" + config.fieldType().name() + "] of type ["
                      + config.fieldType().typeName() + "]")
              + " is not supported for aggregation [" + key.name() + "]");
    }
    return key.supplierType().cast(supplier);
  }

  /** A key: the aggregation's name and the type of its suppliers. */
  public record RegistryKey<T>(String name, Class<T> supplierType) {}

  /** Collects the registrations of the aggregations. */
  public static class Builder {
    private final Map<RegistryKey<?>, Map<ValuesSourceType, Object>> suppliers = new HashMap<>();

    public <T> void register(
        RegistryKey<T> key, ValuesSourceType type, T supplier, boolean registerUsage) {
      suppliers.computeIfAbsent(key, k -> new HashMap<>()).put(type, supplier);
    }

    public AggregationRegistry build() {
      return new AggregationRegistry(suppliers);
    }
  }
}
