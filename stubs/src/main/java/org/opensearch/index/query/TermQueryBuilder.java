package org.opensearch.index.query;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.lucene.search.Query;

/** Stand-in for the host's {@code term} query: one exact value of a field. */
public class TermQueryBuilder extends AbstractQueryBuilder<TermQueryBuilder> {
  public static final String NAME = "term";
  private final String fieldName;
  private final Object value;

  /**
   * The host refuses a null or empty field name and a null value in its constructor; this one
   * takes anything, and only fromXContent checks the value.
   */
  public TermQueryBuilder(String fieldName, Object value) {
    this.fieldName = fieldName;
    this.value = value;
  }

  public TermQueryBuilder(StreamInput in) throws IOException {
    super(in);
    fieldName = in.readString();
    value = in.readGenericValue();
  }

  /** {@code {"<field>": value}} or {@code {"<field>": {"value": value, "boost": b}}}. */
  public static TermQueryBuilder fromXContent(XContentParser parser) throws IOException {
    TermQueryBuilder outer = new TermQueryBuilder(null, null);
    Map.Entry<String, Object> field =
        QueryParsing.singleField(NAME, QueryParsing.body(parser, outer));
    Object value = field.getValue();
    TermQueryBuilder query = new TermQueryBuilder(field.getKey(),
        value instanceof Map<?, ?> m ? m.get("value") : value);
    query.boost(outer.boost()).queryName(outer.queryName());
    if (value instanceof Map<?, ?> m) {
      for (Map.Entry<?, ?> e : m.entrySet()) {
        switch (String.valueOf(e.getKey())) {
          case "value" -> {}
          case "boost" -> query.boost(((Number) e.getValue()).floatValue());
          case "_name" -> query.queryName(e.getValue().toString());
          // Any unknown key throws here, including case_insensitive, which the host's term query
          // accepts.
          default -> throw new IllegalArgumentException(
              "[" + NAME + "] query does not support [" + e.getKey() + "]");
        }
      }
    }
    if (query.value == null) {
      throw new IllegalArgumentException("[" + NAME + "] query needs a value");
    }
    return query;
  }

  public String fieldName() {
    return fieldName;
  }

  public Object value() {
    return value;
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    out.writeString(fieldName);
    out.writeGenericValue(value);
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject(NAME).startObject(fieldName).field("value", value);
    printBoostAndQueryName(builder);
    builder.endObject().endObject();
  }

  @Override
  protected Query doToQuery(QueryShardContext context) {
    return QueryParsing.terms(context, NAME, fieldName, List.of(value));
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected boolean doEquals(TermQueryBuilder other) {
    return fieldName.equals(other.fieldName) && Objects.equals(value, other.value);
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(fieldName, value);
  }
}
