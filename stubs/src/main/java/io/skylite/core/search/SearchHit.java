package io.skylite.core.search;

import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentHelper;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's search hit. Its {@code _source} map is live: what {@link
 * #getSourceAsMap()} returns, changed or not, is what the hit renders; {@link
 * #sourceRef(BytesReference)} replaces the source and that map with it.
 */
public class SearchHit implements ToXContentObject {
  private final String index;
  private final String id;
  private final float score;
  private BytesReference source;
  private Map<String, Object> sourceMap;
  private final Map<String, DocumentField> fields = new LinkedHashMap<>();

  public SearchHit(String index, String id, float score, BytesReference source) {
    this.index = index;
    this.id = id;
    this.score = score;
    this.source = source;
  }

  public String getId() {
    return id;
  }

  /** The field of that name from the fields API or doc values, or null. */
  public DocumentField field(String name) {
    return fields.get(name);
  }

  public Map<String, DocumentField> getFields() {
    return fields;
  }

  public boolean hasSource() {
    return source != null;
  }

  /** The source as bytes, written afresh from the live map once that was handed out. */
  public BytesReference getSourceRef() {
    if (sourceMap == null) {
      return source;
    }
    try {
      return BytesReference.bytes(XContentBuilder.builder(null).map(sourceMap));
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  public SearchHit sourceRef(BytesReference source) {
    this.source = source;
    this.sourceMap = null;
    return this;
  }

  /** The live source map, or null when the hit has no source. */
  public Map<String, Object> getSourceAsMap() {
    if (source != null && sourceMap == null) {
      sourceMap = XContentHelper.convertToMap(source, true, null).v2();
    }
    return sourceMap;
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    builder.startObject().field("_index", index).field("_id", id);
    if (Float.isNaN(score)) {
      builder.nullField("_score");
    } else {
      builder.field("_score", (double) score);
    }
    if (hasSource()) {
      builder.field("_source", getSourceAsMap());
    }
    if (!fields.isEmpty()) {
      builder.startObject("fields");
      for (DocumentField field : fields.values()) {
        builder.field(field.getName(), field.getValues());
      }
      builder.endObject();
    }
    return builder.endObject();
  }
}
