/*
 * Writes JSON through one Jackson generator into an in-memory buffer, which toBytes and toString
 * read after a flush without closing the generator. value(Object) chooses the writer by the
 * value's runtime type and recurses into maps, object arrays and iterables.
 */
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.common.unit.ByteSizeValue;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stand-in for the host's JSON writer, on Jackson's generator. */
public final class XContentBuilder implements Closeable {
  static final JsonFactory JSON = new JsonFactory();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final JsonGenerator generator;
  private boolean humanReadable;

  private XContentBuilder() throws IOException {
    generator = JSON.createGenerator(out);
  }

  /**
   * This stub ignores the content type and always writes JSON, unlike the host's builder, which
   * writes in the format it is given.
   */
  public static XContentBuilder builder(XContent xContent) throws IOException {
    return new XContentBuilder();
  }

  public XContentBuilder humanReadable(boolean humanReadable) {
    this.humanReadable = humanReadable;
    return this;
  }

  public boolean humanReadable() {
    return humanReadable;
  }

  public XContentBuilder startObject() throws IOException {
    generator.writeStartObject();
    return this;
  }

  public XContentBuilder startObject(String name) throws IOException {
    return field(name).startObject();
  }

  public XContentBuilder endObject() throws IOException {
    generator.writeEndObject();
    return this;
  }

  public XContentBuilder startArray() throws IOException {
    generator.writeStartArray();
    return this;
  }

  public XContentBuilder startArray(String name) throws IOException {
    return field(name).startArray();
  }

  public XContentBuilder endArray() throws IOException {
    generator.writeEndArray();
    return this;
  }

  /** Writes a field name; its value comes next. */
  public XContentBuilder field(String name) throws IOException {
    generator.writeFieldName(name);
    return this;
  }

  public XContentBuilder field(String name, String value) throws IOException {
    return field(name).value(value);
  }

  public XContentBuilder field(String name, int value) throws IOException {
    field(name);
    generator.writeNumber(value);
    return this;
  }

  public XContentBuilder field(String name, long value) throws IOException {
    field(name);
    generator.writeNumber(value);
    return this;
  }

  public XContentBuilder field(String name, double value) throws IOException {
    return field(name).value(value);
  }

  public XContentBuilder field(String name, boolean value) throws IOException {
    field(name);
    generator.writeBoolean(value);
    return this;
  }

  public XContentBuilder field(String name, Object value) throws IOException {
    return field(name).value(value);
  }

  public XContentBuilder nullField(String name) throws IOException {
    return field(name).nullValue();
  }

  public XContentBuilder nullValue() throws IOException {
    generator.writeNull();
    return this;
  }

  public XContentBuilder value(String value) throws IOException {
    if (value == null) {
      return nullValue();
    }
    generator.writeString(value);
    return this;
  }

  public XContentBuilder value(double value) throws IOException {
    generator.writeNumber(value);
    return this;
  }

  /** Writes maps, iterables, arrays, numbers, strings, booleans and renderable objects in depth. */
  public XContentBuilder value(Object value) throws IOException {
    if (value == null) {
      generator.writeNull();
    } else if (value instanceof String s) {
      generator.writeString(s);
    } else if (value instanceof Integer || value instanceof Long || value instanceof Short
        || value instanceof Byte) {
      generator.writeNumber(((Number) value).longValue());
    } else if (value instanceof Double || value instanceof Float) {
      generator.writeNumber(((Number) value).doubleValue());
    } else if (value instanceof BigInteger b) {
      generator.writeNumber(b);
    } else if (value instanceof BigDecimal b) {
      generator.writeNumber(b);
    } else if (value instanceof Boolean b) {
      generator.writeBoolean(b);
    } else if (value instanceof byte[] bytes) {
      generator.writeBinary(bytes);
    } else if (value instanceof double[] values) {
      generator.writeArray(values, 0, values.length);
    } else if (value instanceof long[] values) {
      generator.writeArray(values, 0, values.length);
    } else if (value instanceof int[] values) {
      generator.writeArray(values, 0, values.length);
    } else if (value instanceof Object[] values) {
      startArray();
      for (Object v : values) {
        value(v);
      }
      endArray();
    } else if (value instanceof Map<?, ?> map) {
      generator.writeStartObject();
      for (Map.Entry<?, ?> e : map.entrySet()) {
        field(String.valueOf(e.getKey())).value(e.getValue());
      }
      generator.writeEndObject();
    } else if (value instanceof Iterable<?> values) {
      startArray();
      for (Object v : values) {
        value(v);
      }
      endArray();
    } else if (value instanceof ToXContent x) {
      x.toXContent(this, ToXContent.EMPTY_PARAMS);
    } else if (value instanceof TimeValue t) {
      generator.writeNumber(t.millis());
    } else if (value instanceof ByteSizeValue b) {
      generator.writeNumber(b.bytes());
    } else {
      generator.writeString(value.toString());
    }
    return this;
  }

  public XContentBuilder array(String name, double[] values) throws IOException {
    return field(name).value(values);
  }

  public XContentBuilder map(Map<String, ?> map) throws IOException {
    return value(map);
  }

  /** The raw number always; the readable string too when human output is on. */
  public XContentBuilder humanReadableField(String rawName, String readableName, Object value)
      throws IOException {
    if (humanReadable) {
      field(readableName, value.toString());
    }
    return field(rawName, value);
  }

  public byte[] toBytes() {
    try {
      generator.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  /** The JSON written so far. */
  @Override
  public String toString() {
    return new String(toBytes(), StandardCharsets.UTF_8);
  }

  @Override
  public void close() throws IOException {
    generator.close();
  }
}
