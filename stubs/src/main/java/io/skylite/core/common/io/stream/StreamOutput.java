package io.skylite.core.common.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's writer of values as bytes. */
public class StreamOutput {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final DataOutputStream out = new DataOutputStream(bytes);

  public byte[] bytes() {
    return bytes.toByteArray();
  }

  public void writeByte(byte b) throws IOException {
    out.writeByte(b);
  }

  public void writeBoolean(boolean b) throws IOException {
    out.writeBoolean(b);
  }

  public void writeInt(int i) throws IOException {
    out.writeInt(i);
  }

  public void writeVInt(int i) throws IOException {
    writeVLong(i & 0xFFFFFFFFL);
  }

  public void writeVLong(long l) throws IOException {
    while ((l & ~0x7FL) != 0) {
      out.writeByte((int) ((l & 0x7F) | 0x80));
      l >>>= 7;
    }
    out.writeByte((int) l);
  }

  public void writeLong(long l) throws IOException {
    out.writeLong(l);
  }

  public void writeFloat(float f) throws IOException {
    out.writeFloat(f);
  }

  public void writeDouble(double d) throws IOException {
    out.writeDouble(d);
  }

  public void writeString(String s) throws IOException {
    writeByteArray(s.getBytes(StandardCharsets.UTF_8));
  }

  public void writeOptionalString(String s) throws IOException {
    writeBoolean(s != null);
    if (s != null) {
      writeString(s);
    }
  }

  public void writeByteArray(byte[] b) throws IOException {
    writeVInt(b.length);
    out.write(b);
  }

  public void writeLongArray(long[] values) throws IOException {
    writeVInt(values.length);
    for (long v : values) {
      writeLong(v);
    }
  }

  public void writeDoubleArray(double[] values) throws IOException {
    writeVInt(values.length);
    for (double v : values) {
      writeDouble(v);
    }
  }

  public void writeStringArray(String[] values) throws IOException {
    writeVInt(values.length);
    for (String v : values) {
      writeString(v);
    }
  }

  public <E extends Enum<E>> void writeEnum(E e) throws IOException {
    writeVInt(e.ordinal());
  }

  public void writeNamedWriteable(NamedWriteable w) throws IOException {
    writeString(w.getWriteableName());
    w.writeTo(this);
  }

  public void writeList(List<? extends Writeable> list) throws IOException {
    writeVInt(list.size());
    for (Writeable w : list) {
      w.writeTo(this);
    }
  }

  /** Maps, lists, strings, numbers, booleans, byte arrays and null, in depth. */
  public void writeGenericValue(Object value) throws IOException {
    if (value == null) {
      writeByte((byte) 0);
    } else if (value instanceof String s) {
      writeByte((byte) 1);
      writeString(s);
    } else if (value instanceof Integer i) {
      writeByte((byte) 2);
      writeInt(i);
    } else if (value instanceof Long l) {
      writeByte((byte) 3);
      writeLong(l);
    } else if (value instanceof Double d) {
      writeByte((byte) 4);
      writeDouble(d);
    } else if (value instanceof Float f) {
      writeByte((byte) 5);
      writeFloat(f);
    } else if (value instanceof Boolean b) {
      writeByte((byte) 6);
      writeBoolean(b);
    } else if (value instanceof byte[] b) {
      writeByte((byte) 7);
      writeByteArray(b);
    } else if (value instanceof Map<?, ?> map) {
      writeByte((byte) 8);
      writeVInt(map.size());
      for (Map.Entry<?, ?> e : map.entrySet()) {
        writeString(String.valueOf(e.getKey()));
        writeGenericValue(e.getValue());
      }
    } else if (value instanceof List<?> list) {
      writeByte((byte) 9);
      writeVInt(list.size());
      for (Object v : list) {
        writeGenericValue(v);
      }
    } else {
      throw new IllegalArgumentException("cannot write type [" + value.getClass().getName() + "]");
    }
  }

  public void writeMap(Map<String, Object> map) throws IOException {
    writeGenericValue(map);
  }
}
