/*
 * Keeps the boost and _name that every query shares: the stream constructor reads them in the
 * order writeTo writes them (boost as a float, then the optional name) before the subclass's own
 * fields, and toQuery wraps the subclass's query in a BoostQuery only when boost is not 1.0.
 * Equality and hash combine the concrete class, boost and name with the subclass's doEquals and
 * doHashCode.
 */
package io.skylite.core.index.query;

import io.skylite.core.ParseField;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.AbstractObjectParser;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.Objects;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;

/**
 * Stand-in for the host's base of query builders: {@code boost} and {@code _name}, their bytes and
 * JSON, and the boost applied around the subclass's Lucene query.
 */
public abstract class AbstractQueryBuilder<QB extends AbstractQueryBuilder<QB>>
    implements QueryBuilder {
  public static final ParseField BOOST_FIELD = new ParseField("boost");
  public static final ParseField NAME_FIELD = new ParseField("_name");

  private float boost = 1.0f;
  private String queryName;

  protected AbstractQueryBuilder() {}

  protected AbstractQueryBuilder(StreamInput in) throws IOException {
    boost = in.readFloat();
    queryName = in.readOptionalString();
  }

  @Override
  public final void writeTo(StreamOutput out) throws IOException {
    out.writeFloat(boost);
    out.writeOptionalString(queryName);
    doWriteTo(out);
  }

  protected abstract void doWriteTo(StreamOutput out) throws IOException;

  /** Writes {@code {NAME: {...}}}; the subclass writes {@code NAME: {...}}. */
  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject();
    doXContent(builder, params);
    return builder.endObject();
  }

  protected abstract void doXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException;

  protected void printBoostAndQueryName(XContentBuilder builder) throws IOException {
    builder.field(BOOST_FIELD.getPreferredName(), (double) boost);
    if (queryName != null) {
      builder.field(NAME_FIELD.getPreferredName(), queryName);
    }
  }

  @Override
  public final Query toQuery(QueryShardContext context) throws IOException {
    Query query = doToQuery(context);
    return boost == 1.0f ? query : new BoostQuery(query, boost);
  }

  protected abstract Query doToQuery(QueryShardContext context) throws IOException;

  @Override
  public final QueryBuilder rewrite(QueryRewriteContext context) throws IOException {
    return doRewrite(context);
  }

  protected QueryBuilder doRewrite(QueryRewriteContext context) throws IOException {
    return this;
  }

  public float boost() {
    return boost;
  }

  @SuppressWarnings("unchecked")
  public QB boost(float boost) {
    this.boost = boost;
    return (QB) this;
  }

  public String queryName() {
    return queryName;
  }

  @SuppressWarnings("unchecked")
  public QB queryName(String queryName) {
    this.queryName = queryName;
    return (QB) this;
  }

  /** Declares {@code boost} and {@code _name} on a query's parser. */
  protected static void declareStandardFields(
      AbstractObjectParser<? extends QueryBuilder, ?> parser) {
    declare(parser);
  }

  private static <Q extends QueryBuilder> void declare(AbstractObjectParser<Q, ?> parser) {
    parser.declareDouble((q, b) -> ((AbstractQueryBuilder<?>) q).boost(b.floatValue()),
        BOOST_FIELD);
    parser.declareString((q, n) -> ((AbstractQueryBuilder<?>) q).queryName(n), NAME_FIELD);
  }

  protected abstract boolean doEquals(QB other);

  protected abstract int doHashCode();

  @Override
  @SuppressWarnings("unchecked")
  public final boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && boost == ((QB) o).boost()
        && Objects.equals(queryName, ((QB) o).queryName()) && doEquals((QB) o);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getClass(), boost, queryName, doHashCode());
  }
}
