package org.opensearch.rest;

import io.skylite.core.ExceptionsHelper;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host's response of bytes, and of errors rendered as JSON. */
public class BytesRestResponse extends RestResponse {
  private final RestStatus status;
  private final String contentType;
  private final byte[] content;

  public BytesRestResponse(RestStatus status, String contentType, byte[] content) {
    this.status = status;
    this.contentType = contentType;
    this.content = content;
  }

  public BytesRestResponse(RestStatus status, String contentType, String content) {
    this(status, contentType, content.getBytes(StandardCharsets.UTF_8));
  }

  public BytesRestResponse(RestStatus status, XContentBuilder builder) {
    this(status, "application/json; charset=UTF-8", builder.toBytes());
  }

  /** An error body, with the status taken from the exception. */
  public BytesRestResponse(RestChannel channel, Exception e) throws IOException {
    this(ExceptionsHelper.status(e), error(channel.newBuilder(), ExceptionsHelper.unwrap(e), e));
  }

  private static XContentBuilder error(XContentBuilder b, Throwable t, Exception e)
      throws IOException {
    // Unlike the host's error bodies, this one has no root_cause array beside type, reason and
    // caused_by.
    b.startObject().field("error");
    cause(b, t);
    return b.field("status", ExceptionsHelper.status(e).getStatus()).endObject();
  }

  private static void cause(XContentBuilder b, Throwable t) throws IOException {
    b.startObject().field("type", ExceptionsHelper.type(t)).field("reason", t.getMessage());
    if (t.getCause() != null && t.getCause() != t) {
      b.field("caused_by");
      cause(b, t.getCause());
    }
    b.endObject();
  }

  @Override
  public RestStatus status() {
    return status;
  }

  @Override
  public String contentType() {
    return contentType;
  }

  @Override
  public byte[] content() {
    return content;
  }
}
