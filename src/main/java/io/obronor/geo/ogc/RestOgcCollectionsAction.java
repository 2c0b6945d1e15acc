/*
 * Answers the two collections routes by asking Collections.find for indices that hold a shape
 * field and rendering them as OGC collection JSON. Without a collection_id, every index is
 * searched and list wraps each collection in a collections array under a self link. With an id,
 * that id is passed as the index expression: an empty result becomes a 404, and otherwise one
 * collection is described alone. describe writes the per-collection object that both paths share,
 * and its links come from RestOgcLandingAction.link. Lookup failures are sent back as the
 * channel's own error response.
 */
package io.obronor.geo.ogc;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/** {@code GET /_ogc/collections}, and {@code /_ogc/collections/{id}}: the collections. */
public class RestOgcCollectionsAction extends BaseRestHandler {

  @Override
  public List<RestHandler.Route> routes() {
    return List.of(
        new RestHandler.Route(RestRequest.Method.GET, "/_ogc/collections"),
        new RestHandler.Route(RestRequest.Method.GET, "/_ogc/collections/{collection_id}"));
  }

  @Override
  public String getName() {
    return "ogc_features_collections_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client)
      throws IOException {
    // collection_id is null on the bare /_ogc/collections route; that null both makes find search
    // every index and selects the list branch below.
    String id = request.param("collection_id");
    return channel ->
        Collections.find(
            client,
            id,
            ActionListener.wrap(
                found -> {
                  XContentBuilder b = XContentFactory.jsonBuilder();
                  if (id == null) {
                    list(b, found);
                    channel.sendResponse(
                        new BytesRestResponse(RestStatus.OK, "application/json", b.toString()));
                  } else if (found.isEmpty()) {
                    // An id that names no index, or an index with no geo_shape or geo_point field,
                    // both end here.
                    channel.sendResponse(
                        new BytesRestResponse(
                            RestStatus.NOT_FOUND,
                            "application/json",
                            "{\"code\":\"NotFound\",\"description\":\"no collection named ["
                                + id
                                + "]\"}"));
                  } else {
                    // found is ordered by index name, so if the id matches several indices, the
                    // alphabetically first one is the one described.
                    one(b, found.get(0));
                    channel.sendResponse(
                        new BytesRestResponse(RestStatus.OK, "application/json", b.toString()));
                  }
                },
                e -> {
                  try {
                    channel.sendResponse(new BytesRestResponse(channel, e));
                  } catch (IOException io) {
                    // A failure while sending the error response is surfaced as an unchecked
                    // exception instead of being dropped.
                    throw new IllegalStateException("could not send the failure response", io);
                  }
                }));
  }

  private static void list(XContentBuilder b, List<Collections.Collection> found)
      throws IOException {
    b.startObject();
    b.startArray("links");
    RestOgcLandingAction.link(b, "/_ogc/collections", "self", "application/json", "This document");
    b.endArray();
    b.startArray("collections");
    for (Collections.Collection c : found) {
      describe(b, c);
    }
    b.endArray();
    b.endObject();
  }

  /**
   * A single collection is the bare collection object, without the list's outer links and
   * collections array.
   */
  private static void one(XContentBuilder b, Collections.Collection c) throws IOException {
    describe(b, c);
  }

  private static void describe(XContentBuilder b, Collections.Collection c) throws IOException {
    b.startObject();
    b.field("id", c.name());
    b.field("title", c.name());
    b.field("description", "Documents of index [" + c.name() + "], with geometry from [" + c.geometry() + "]");
    // The collection's geometry: carried as an extension field so a client needn't guess
    // which of the two shape types it is looking at.
    b.field("geometryField", c.geometry());
    b.field("geometryType", c.type());
    // No extent is computed: the bbox is written as null.
    b.startObject("extent");
    b.startObject("spatial");
    b.field("bbox");
    b.nullValue();
    b.startArray("crs");
    // CRS84 is WGS84 with longitude before latitude, the same axis order GeoJSON coordinates use.
    b.value("http://www.opengis.net/def/crs/OGC/1.3/CRS84");
    b.endArray();
    b.endObject();
    b.endObject();
    b.startArray("crs");
    b.value("http://www.opengis.net/def/crs/OGC/1.3/CRS84");
    b.endArray();
    b.startArray("links");
    // The items href is built from the raw index name and leads to the items route, which answers
    // with GeoJSON.
    RestOgcLandingAction.link(
        b,
        "/_ogc/collections/" + c.name() + "/items",
        "items",
        "application/geo+json",
        "The features of " + c.name());
    RestOgcLandingAction.link(
        b, "/_ogc/collections/" + c.name(), "self", "application/json", "This collection");
    b.endArray();
    b.endObject();
  }
}
