/*
 * Only six of OpenSearch's many QueryBuilders factory methods are imitated here; calls to any
 * other factory will not compile against this stub.
 */
package org.opensearch.index.query;

import io.skylite.common.geometry.Geometry;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's factory of query builders. */
public final class QueryBuilders {
  private QueryBuilders() {}

  public static MatchAllQueryBuilder matchAllQuery() {
    return new MatchAllQueryBuilder();
  }

  public static IdsQueryBuilder idsQuery() {
    return new IdsQueryBuilder();
  }

  public static BoolQueryBuilder boolQuery() {
    return new BoolQueryBuilder();
  }

  public static TermsQueryBuilder termsQuery(String field, long... values) {
    List<Object> boxed = new ArrayList<>();
    for (long v : values) {
      boxed.add(v);
    }
    return new TermsQueryBuilder(field, boxed);
  }

  public static GeoBoundingBoxQueryBuilder geoBoundingBoxQuery(String field) {
    return new GeoBoundingBoxQueryBuilder(field);
  }

  public static GeoShapeQueryBuilder geoShapeQuery(String field, Geometry shape)
      throws IOException {
    return new GeoShapeQueryBuilder(field, shape);
  }
}
