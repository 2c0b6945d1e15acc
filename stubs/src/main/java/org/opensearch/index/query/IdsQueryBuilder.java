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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.lucene.search.Query;

/** Stand-in for the host's {@code ids} query: documents by {@code _id}. */
public class IdsQueryBuilder extends AbstractQueryBuilder<IdsQueryBuilder> {
  public static final String NAME = "ids";
  private final Set<String> ids = new LinkedHashSet<>();

  public IdsQueryBuilder() {}

  public IdsQueryBuilder(StreamInput in) throws IOException {
    super(in);
    Collections.addAll(ids, in.readStringArray());
  }

  public IdsQueryBuilder addIds(String... ids) {
    Collections.addAll(this.ids, ids);
    return this;
  }

  public Set<String> ids() {
    return ids;
  }

  public static IdsQueryBuilder fromXContent(XContentParser parser) throws IOException {
    IdsQueryBuilder query = new IdsQueryBuilder();
    Map<String, Object> body = QueryParsing.body(parser, query);
    Object values = body.remove("values");
    // An absent "values" key throws here, unlike OpenSearch, whose ids query parser leaves the id
    // set empty in that case, so the query matches no documents.
    if (!body.isEmpty() || !(values instanceof List<?> list)) {
      throw new IllegalArgumentException("[" + NAME + "] query takes a list of [values]");
    }
    list.forEach(v -> query.ids.add(v.toString()));
    return query;
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    out.writeStringArray(ids.toArray(String[]::new));
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject(NAME).field("values", ids);
    printBoostAndQueryName(builder);
    builder.endObject();
  }

  @Override
  protected Query doToQuery(QueryShardContext context) {
    return QueryParsing.terms(context, NAME, "_id", new ArrayList<>(ids));
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  @Override
  protected boolean doEquals(IdsQueryBuilder other) {
    return ids.equals(other.ids);
  }

  @Override
  protected int doHashCode() {
    return ids.hashCode();
  }
}
