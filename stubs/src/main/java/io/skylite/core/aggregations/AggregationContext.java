package io.skylite.core.aggregations;

import io.skylite.core.mapper.MappedFieldType;
import java.util.function.Function;

/** Stand-in for the host's per-shard context in which aggregation builders build factories. */
public class AggregationContext {
  private final AggregationRegistry registry;
  private final Function<String, MappedFieldType> fieldTypes;

  public AggregationContext(
      AggregationRegistry registry, Function<String, MappedFieldType> fieldTypes) {
    this.registry = registry;
    this.fieldTypes = fieldTypes;
  }

  public AggregationRegistry getAggregationRegistry() {
    return registry;
  }

  /** The mapped type of a field, null when it is unmapped. */
  public MappedFieldType fieldType(String field) {
    return field == null ? null : fieldTypes.apply(field);
  }

  public boolean isFieldMapped(String field) {
    return fieldType(field) != null;
  }
}
