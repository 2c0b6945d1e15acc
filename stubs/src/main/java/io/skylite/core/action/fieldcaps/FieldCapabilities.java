package io.skylite.core.action.fieldcaps;

/**
 * Stand-in for the host's capabilities of one field under one type: whether it is searchable and
 * aggregatable, and which indices map it so. {@link #indices()} is null when every matched index
 * maps the field with this one type.
 */
public record FieldCapabilities(
    String name, String type, boolean isSearchable, boolean isAggregatable, String[] indices) {}
