package io.skylite.core.plugins;

import io.skylite.common.CheckedFunction;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;

/**
 * Stand-in for the host's registration of a query: its name, the reader of its bytes and its
 * parser, called on the START_OBJECT of the query's body.
 */
public record QuerySpec<T extends QueryBuilder>(
    String name, Writeable.Reader<T> reader,
    CheckedFunction<XContentParser, T, IOException> parser) {}
