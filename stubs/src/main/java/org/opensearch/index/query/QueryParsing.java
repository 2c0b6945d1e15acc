package org.opensearch.index.query;

import io.skylite.core.common.ParsingException;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.index.query.QueryShardException;
import io.skylite.core.mapper.FieldMappers;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;

/** Shared parts of the stand-in's host queries: their body as a map, and term matching. */
final class QueryParsing {
  private QueryParsing() {}

  /** The query's body as a mutable map, with {@code boost} and {@code _name} applied and taken. */
  static Map<String, Object> body(XContentParser parser, AbstractQueryBuilder<?> query)
      throws IOException {
    Map<String, Object> body = new LinkedHashMap<>(parser.map());
    Object boost = body.remove("boost");
    if (boost != null) {
      query.boost(((Number) boost).floatValue());
    }
    Object name = body.remove("_name");
    if (name != null) {
      query.queryName(name.toString());
    }
    return body;
  }

  /** The one field a single-field query names; anything else is refused. */
  static Map.Entry<String, Object> singleField(String query, Map<String, Object> body) {
    if (body.size() != 1) {
      throw new ParsingException(null, "[" + query + "] query needs exactly one field, but had "
          + body.keySet());
    }
    return body.entrySet().iterator().next();
  }

  /** Matches the documents with any of the values in the field (or {@code _id}). */
  static Query terms(QueryShardContext context, String query, String field, List<?> values) {
    MappedFieldType type = context.getFieldType(field);
    // _id terms are the raw UTF-8 bytes of each id, matching the plain Term that IndexShard
    // writes, while the host encodes ids before it indexes or searches them.
    String typeName = field.equals("_id") ? "keyword" : type == null ? null : type.typeName();
    if (typeName == null) {
      return new MatchNoDocsQuery("no mapping for [" + field + "]");
    }
    switch (typeName) {
      case "keyword" -> {
        List<BytesRef> terms = new ArrayList<>();
        values.forEach(v -> terms.add(new BytesRef(v.toString())));
        return new TermInSetQuery(field, terms);
      }
      case "double", "float" -> {
        double[] points = new double[values.size()];
        for (int i = 0; i < points.length; i++) {
          Object v = values.get(i);
          points[i] = v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString());
        }
        return DoublePoint.newSetQuery(field, points);
      }
      case "long", "integer", "short", "byte", "date", "boolean" -> {
        long[] points = new long[values.size()];
        for (int i = 0; i < points.length; i++) {
          points[i] = FieldMappers.toLong(typeName, values.get(i));
        }
        return LongPoint.newSetQuery(field, points);
      }
      default -> throw new QueryShardException(context.getFullyQualifiedIndex(), "field ["
          + field + "] of type [" + typeName + "] does not support [" + query + "] queries");
    }
  }
}
