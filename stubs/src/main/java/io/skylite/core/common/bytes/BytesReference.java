package io.skylite.core.common.bytes;

import io.skylite.core.xcontent.XContentBuilder;

/** Stand-in for the host's reference to bytes: here plainly an array. */
public final class BytesReference {
  private final byte[] bytes;

  public BytesReference(byte[] bytes) {
    this.bytes = bytes;
  }

  public static BytesReference bytes(XContentBuilder builder) {
    return new BytesReference(builder.toBytes());
  }

  public byte[] toBytes() {
    return bytes;
  }
}
