/*
 * Serves the two fixed OGC entry documents: the landing page, with links to itself, conformance
 * and collections, and the conformance list read from OgcFeatures.CONFORMANCE. Neither route
 * queries the cluster, so the client argument goes unused. The link helper writes one links entry
 * and is shared with the collections and items handlers.
 */
package io.obronor.geo.ogc;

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

/** {@code GET /_ogc} — the landing document, and {@code GET /_ogc/conformance}. */
public class RestOgcLandingAction extends BaseRestHandler {

  @Override
  public List<RestHandler.Route> routes() {
    return List.of(
        new RestHandler.Route(RestRequest.Method.GET, "/_ogc"),
        new RestHandler.Route(RestRequest.Method.GET, "/_ogc/conformance"));
  }

  @Override
  public String getName() {
    return "ogc_features_landing_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client)
      throws IOException {
    // Both routes share this handler, so the path suffix picks the document: /_ogc/conformance
    // ends in /conformance and /_ogc does not.
    boolean conformance = request.path().endsWith("/conformance");
    return channel -> {
      XContentBuilder b = XContentFactory.jsonBuilder();
      if (conformance) {
        conformance(b);
      } else {
        landing(b);
      }
      channel.sendResponse(new BytesRestResponse(RestStatus.OK, "application/json", b.toString()));
    };
  }

  private static void conformance(XContentBuilder b) throws IOException {
    b.startObject();
    b.startArray("conformsTo");
    for (String uri : OgcFeatures.CONFORMANCE) {
      b.value(uri);
    }
    b.endArray();
    b.endObject();
  }

  private static void landing(XContentBuilder b) throws IOException {
    b.startObject();
    b.field("title", "Obronor");
    b.field(
        "description",
        "Features held in this cluster's indices, served as OGC API — Features.");
    b.startArray("links");
    // The hrefs are root-relative paths without a host, so a client resolves them against the
    // server it called.
    link(b, "/_ogc", "self", "application/json", "This document");
    link(b, "/_ogc/conformance", "conformance", "application/json", "What this server implements");
    link(b, "/_ogc/collections", "data", "application/json", "The collections of features");
    b.endArray();
    b.endObject();
  }

  /** One link — the shape every OGC document repeats for its {@code links} array. */
  static void link(XContentBuilder b, String href, String rel, String type, String title)
      throws IOException {
    // Each call writes one complete object, so it must be made while an array such as links is
    // open.
    b.startObject();
    b.field("href", href);
    b.field("rel", rel);
    b.field("type", type);
    b.field("title", title);
    b.endObject();
  }
}
