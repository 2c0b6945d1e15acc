package io.skylite.core.aggregations;

/** Stand-in for the host's pipeline aggregation builder; the stand-in parses none. */
public abstract class PipelineAggregationBuilder {}
