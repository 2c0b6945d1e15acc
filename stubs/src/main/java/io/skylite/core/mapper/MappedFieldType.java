package io.skylite.core.mapper;

/**
 * Stand-in for the host's mapped field: its full (dotted) name, its type and whether it has doc
 * values.
 */
public record MappedFieldType(String name, String typeName, boolean hasDocValues) {}
