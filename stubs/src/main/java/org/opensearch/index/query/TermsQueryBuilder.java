package org.opensearch.index.query;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.index.query.AbstractQueryBuilder;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.lucene.search.Query;

/** Stand-in for the host's {@code terms} query: any of several exact values of a field. */
public class TermsQueryBuilder extends AbstractQueryBuilder<TermsQueryBuilder> {
  public static final String NAME = "terms";
  private final String fieldName;
  private final List<Object> values;

  /**
   * The host refuses a null or empty field name and null values here; this constructor checks
   * neither.
   */
  public TermsQueryBuilder(String fieldName, List<Object> values) {
    this.fieldName = fieldName;
    this.values = values;
  }

  public TermsQueryBuilder(StreamInput in) throws IOException {
    super(in);
    fieldName = in.readString();
    values = new ArrayList<>((List<?>) in.readGenericValue());
  }

  /** {@code {"<field>": [values]}}. */
  public static TermsQueryBuilder fromXContent(XContentParser parser) throws IOException {
    TermsQueryBuilder outer = new TermsQueryBuilder(null, null);
    Map.Entry<String, Object> field =
        QueryParsing.singleField(NAME, QueryParsing.body(parser, outer));
    // Only an inline array is taken; the host's terms-lookup object, which names another
    // document's field, throws here.
    if (!(field.getValue() instanceof List<?> values)) {
      throw new IllegalArgumentException("[" + NAME + "] query needs an array of values");
    }
    return new TermsQueryBuilder(field.getKey(), new ArrayList<>(values))
        .boost(outer.boost()).queryName(outer.queryName());
  }

  public String fieldName() {
    return fieldName;
  }

  public List<Object> values() {
    return values;
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    out.writeString(fieldName);
    out.writeGenericValue(values);
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject(NAME).field(fieldName, values);
    printBoostAndQueryName(builder);
    builder.endObject();
  }

  @Override
  protected Query doToQuery(QueryShardContext context) {
    return QueryParsing.terms(context, NAME, fieldName, values);
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected boolean doEquals(TermsQueryBuilder other) {
    return fieldName.equals(other.fieldName) && values.equals(other.values);
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(fieldName, values);
  }
}
