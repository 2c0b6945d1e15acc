package io.obronor.geo.ogc;

import io.skylite.core.common.document.DocumentField;
import io.skylite.core.search.SearchHit;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Writes search hits as GeoJSON, from the stored {@code _source} and the mapped geometry field. */
final class GeoJsonWriter {

  private GeoJsonWriter() {}

  /**
   * Writes one hit as a GeoJSON {@code Feature}.
   *
   * @param geometryField the field holding the geometry; every other source field becomes a
   *     property
   */
  static void feature(XContentBuilder b, SearchHit hit, String geometryField) throws IOException {
    b.startObject();
    b.field("type", "Feature");
    b.field("id", hit.getId());
    Object geometry = firstValue(hit, geometryField);
    b.field("geometry");
    if (geometry == null) {
      b.nullValue();
    } else {
      b.value(geometry);
    }
    b.startObject("properties");
    Map<String, Object> source = hit.getSourceAsMap();
    if (source != null) {
      for (Map.Entry<String, Object> e : source.entrySet()) {
        if (e.getKey().equals(geometryField)) {
          continue;
        }
        b.field(e.getKey(), e.getValue());
      }
    }
    b.endObject();
    b.endObject();
  }

  /**
   * Writes a {@code FeatureCollection} around {@code hits}.
   *
   * @param matched the number of features matching the filter, when the engine counted them
   *     exactly, or null when only a lower bound is known — omitted rather than invented
   */
  static void featureCollection(
      XContentBuilder b,
      SearchHit[] hits,
      String geometryField,
      Long matched,
      List<Link> links,
      String timeStamp)
      throws IOException {
    b.startObject();
    b.field("type", "FeatureCollection");
    b.startArray("features");
    for (SearchHit hit : hits) {
      feature(b, hit, geometryField);
    }
    b.endArray();
    if (matched != null) {
      b.field("numberMatched", matched);
    }
    b.field("numberReturned", hits.length);
    b.field("timeStamp", timeStamp);
    b.startArray("links");
    for (Link link : links) {
      RestOgcLandingAction.link(b, link.href(), link.rel(), link.type(), link.title());
    }
    b.endArray();
    b.endObject();
  }

  /** One OGC link. */
  record Link(String href, String rel, String type, String title) {}

  private static Object firstValue(SearchHit hit, String field) {
    DocumentField found = hit.field(field);
    return found == null || found.getValues().isEmpty() ? null : found.getValues().get(0);
  }
}
