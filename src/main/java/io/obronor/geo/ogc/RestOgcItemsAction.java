package io.obronor.geo.ogc;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.fetch.subphase.FetchSourceContext;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.search.TotalHits;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/** {@code GET /_ogc/collections/{id}/items}, and one item by id: the features, as GeoJSON. */
public class RestOgcItemsAction extends BaseRestHandler {

  @Override
  public List<RestHandler.Route> routes() {
    return List.of(
        new RestHandler.Route(RestRequest.Method.GET, "/_ogc/collections/{collection_id}/items"),
        new RestHandler.Route(RestRequest.Method.GET, "/_ogc/collections/{collection_id}/items/{feature_id}"));
  }

  @Override
  public String getName() {
    return "ogc_features_items_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client)
      throws IOException {
    String collectionId = request.param("collection_id");
    String featureId = request.param("feature_id");
    int limit = limit(request);
    int offset = intParam(request, "offset", 0, 0, Integer.MAX_VALUE);
    double[] bbox = bbox(request);
    String mediaType = mediaType(request);
    return channel ->
        Collections.find(
            client,
            collectionId,
            ActionListener.wrap(
                found -> {
                  if (found.isEmpty()) {
                    channel.sendResponse(
                        new BytesRestResponse(
                            RestStatus.NOT_FOUND,
                            "application/json",
                            "{\"code\":\"NotFound\",\"description\":\"no collection named ["
                                + collectionId
                                + "]\"}"));
                    return;
                  }
                  Collections.Collection collection = found.get(0);
                  SearchRequest search = search(collection, featureId, bbox, limit, offset);
                  client.search(
                      search,
                      ActionListener.wrap(
                          (SearchResponse response) -> {
                            if (featureId != null) {
                              channel.sendResponse(
                                  item(response, collection, featureId, mediaType));
                            } else {
                              channel.sendResponse(
                                  items(
                                      response, collection, bbox, limit, offset, mediaType));
                            }
                          },
                          e -> sendFailure(channel, e)));
                },
                e -> sendFailure(channel, e)));
  }

  /**
   * Builds the search for one page of a collection, or for one feature by id.
   *
   * <p>The geometry is left out of the returned source and fetched as a field instead, which is
   * what the writer reads.
   */
  static SearchRequest search(
      Collections.Collection collection, String featureId, double[] bbox, int limit, int offset) {
    SearchSourceBuilder source = new SearchSourceBuilder();
    if (featureId != null) {
      source.query(QueryBuilders.idsQuery().addIds(featureId));
      source.size(1);
    } else {
      source.query(
          bbox == null ? QueryBuilders.matchAllQuery() : envelope(collection.geometry(), bbox));
      source.size(limit);
      source.from(offset);
    }
    source.fetchSource(new FetchSourceContext(true, null, new String[] {collection.geometry()}));
    source.fetchField(collection.geometry());
    return new SearchRequest(collection.name())
        .indicesOptions(IndicesOptions.lenientExpandOpen())
        .source(source);
  }

  /** A [minLon, minLat, maxLon, maxLat] window, handling windows that cross the antimeridian. */
  static QueryBuilder envelope(String field, double[] bbox) {
    double minLon = bbox[0];
    double minLat = bbox[1];
    double maxLon = bbox[2];
    double maxLat = bbox[3];
    if (minLon <= maxLon) {
      return QueryBuilders.geoBoundingBoxQuery(field).setCorners(maxLat, minLon, minLat, maxLon);
    }
    // A window whose west side is east of its east side lives on both sides of ±180.
    return QueryBuilders.boolQuery()
        .should(QueryBuilders.geoBoundingBoxQuery(field).setCorners(maxLat, minLon, minLat, 180.0))
        .should(
            QueryBuilders.geoBoundingBoxQuery(field).setCorners(maxLat, -180.0, minLat, maxLon))
        .minimumShouldMatch(1);
  }

  private BytesRestResponse items(
      SearchResponse response,
      Collections.Collection collection,
      double[] bbox,
      int limit,
      int offset,
      String mediaType)
      throws IOException {
    SearchHit[] hits = response.getHits().getHits();
    // OGC: numberMatched is the count of matches, omitted when the engine only knows a
    // lower bound.
    TotalHits total = response.getHits().getTotalHits();
    Long matched =
        total != null && total.relation() == TotalHits.Relation.EQUAL_TO
            ? Long.valueOf(total.value())
            : null;
    String base = "/_ogc/collections/" + collection.name() + "/items";
    List<GeoJsonWriter.Link> links = new ArrayList<>(4);
    links.add(new GeoJsonWriter.Link(page(base, bbox, limit, offset), "self", "application/geo+json", "This page"));
    links.add(
        new GeoJsonWriter.Link(
            "/_ogc/collections/" + collection.name(), "collection", "application/json", "The collection these features belong to"));
    if (hits.length == limit) {
      links.add(
          new GeoJsonWriter.Link(
              page(base, bbox, limit, offset + limit), "next", "application/geo+json", "Next page"));
    }
    if (offset > 0) {
      links.add(
          new GeoJsonWriter.Link(
              page(base, bbox, limit, Math.max(0, offset - limit)), "prev", "application/geo+json", "Previous page"));
    }
    XContentBuilder b = XContentFactory.jsonBuilder();
    GeoJsonWriter.featureCollection(b, hits, collection.geometry(), matched, links, Instant.now().toString());
    return new BytesRestResponse(RestStatus.OK, mediaType, b.toString());
  }

  private BytesRestResponse item(
      SearchResponse response, Collections.Collection collection, String featureId, String mediaType)
      throws IOException {
    SearchHit[] hits = response.getHits().getHits();
    if (hits.length == 0) {
      // Built with the builder so the requested id is escaped in the JSON.
      XContentBuilder notFound = XContentFactory.jsonBuilder();
      notFound.startObject();
      notFound.field("code", "NotFound");
      notFound.field("description", "no feature [" + featureId + "]");
      notFound.endObject();
      return new BytesRestResponse(RestStatus.NOT_FOUND, "application/json", notFound.toString());
    }
    XContentBuilder b = XContentFactory.jsonBuilder();
    GeoJsonWriter.feature(b, hits[0], collection.geometry());
    return new BytesRestResponse(RestStatus.OK, mediaType, b.toString());
  }

  /** A page link, carrying the request's bbox forward. */
  private static String page(String base, double[] bbox, int limit, int offset) {
    StringBuilder href = new StringBuilder(base).append("?limit=").append(limit).append("&offset=").append(offset);
    if (bbox != null) {
      href.append("&bbox=").append(bbox[0]).append(',').append(bbox[1]).append(',').append(bbox[2]).append(',').append(bbox[3]);
    }
    return href.toString();
  }

  /** GeoJSON unless the client asked for plain JSON with {@code f=json}. */
  private static String mediaType(RestRequest request) {
    String f = request.param("f");
    if (f == null || f.equals("geojson")) {
      return "application/geo+json";
    }
    if (f.equals("json")) {
      return "application/json";
    }
    throw new IllegalArgumentException("[f] must be geojson or json, but was [" + f + "]");
  }

  private static int limit(RestRequest request) {
    return intParam(request, "limit", 10, 1, 10_000);
  }

  /**
   * An integer query parameter, with a default, a floor, and a ceiling.
   *
   * <p>A malformed or out-of-range value is a client error, not a silent default.
   */
  private static int intParam(
      RestRequest request, String name, int defaultValue, int min, int max) {
    String raw = request.param(name);
    if (raw == null) {
      return defaultValue;
    }
    int value;
    try {
      value = Integer.parseInt(raw);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(
          "[" + name + "] must be a number, but was [" + raw + "]");
    }
    if (value < min || value > max) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "[%s] must be between %d and %d, but was %d",
              name,
              min,
              max,
              value));
    }
    return value;
  }

  /** A [minLon, minLat, maxLon, maxLat] window, or null when the request filters by nothing. */
  static double[] bbox(RestRequest request) {
    String raw = request.param("bbox");
    if (raw == null) {
      return null;
    }
    String[] parts = raw.split(",");
    if (parts.length != 4 && parts.length != 6) {
      throw new IllegalArgumentException(
          "[bbox] must have 4 or 6 numbers, but had " + parts.length);
    }
    // The six-number form carries heights; they are not a horizontal filter, and are ignored.
    double[] out = new double[4];
    try {
      if (parts.length == 4) {
        for (int i = 0; i < 4; i++) {
          out[i] = Double.parseDouble(parts[i].trim());
        }
      } else {
        out[0] =
            Double.parseDouble(parts[0].trim());
        out[1] = Double.parseDouble(parts[1].trim());
        out[2] = Double.parseDouble(parts[3].trim());
        out[3] = Double.parseDouble(parts[4].trim());
      }
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("[bbox] must be numbers, but was [" + raw + "]");
    }
    return out;
  }

  /**
   * Sends a failure, translating the one a caller can act on.
   *
   * <p>"Result window is too large" is the engine's refusal of paging deeper than its
   * max_result_window; it is sent as a 400 with advice instead of a server error.
   */
  private static void sendFailure(RestChannel channel, Exception e) {
    try {
      BytesRestResponse translated = pagedTooDeep(e);
      channel.sendResponse(translated != null ? translated : new BytesRestResponse(channel, e));
    } catch (IOException io) {
      throw new IllegalStateException("could not send the failure response", io);
    }
  }

  private static BytesRestResponse pagedTooDeep(Exception e) {
    // The refusal may arrive wrapped, so the whole cause chain is read, not just the outermost.
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t.getMessage() != null && t.getMessage().contains("Result window is too large")) {
        return new BytesRestResponse(
            RestStatus.BAD_REQUEST,
            "application/json",
            "{\"code\":\"InvalidParameterValue\",\"description\":\"this collection cannot be paged this deeply; narrow the request with bbox, or raise index.max_result_window on the index\"}");
      }
    }
    return null;
  }
}
