package io.skylite.core.common.io.stream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's reader of values written by {@link StreamOutput}. */
public class StreamInput {
  private final DataInputStream in;
  private final NamedWriteableRegistry registry;

  public StreamInput(byte[] bytes, NamedWriteableRegistry registry) {
    this.in = new DataInputStream(new ByteArrayInputStream(bytes));
    this.registry = registry;
  }

  public byte readByte() throws IOException {
    return in.readByte();
  }

  public boolean readBoolean() throws IOException {
    return in.readBoolean();
  }

  public int readInt() throws IOException {
    return in.readInt();
  }

  public int readVInt() throws IOException {
    return (int) readVLong();
  }

  public long readVLong() throws IOException {
    long value = 0;
    for (int shift = 0; ; shift += 7) {
      byte b = in.readByte();
      value |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
  }

  public long readLong() throws IOException {
    return in.readLong();
  }

  public float readFloat() throws IOException {
    return in.readFloat();
  }

  public double readDouble() throws IOException {
    return in.readDouble();
  }

  public String readString() throws IOException {
    return new String(readByteArray(), StandardCharsets.UTF_8);
  }

  public String readOptionalString() throws IOException {
    return readBoolean() ? readString() : null;
  }

  public byte[] readByteArray() throws IOException {
    byte[] b = new byte[readVInt()];
    in.readFully(b);
    return b;
  }

  public long[] readLongArray() throws IOException {
    long[] values = new long[readVInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = readLong();
    }
    return values;
  }

  public double[] readDoubleArray() throws IOException {
    double[] values = new double[readVInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = readDouble();
    }
    return values;
  }

  public String[] readStringArray() throws IOException {
    String[] values = new String[readVInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = readString();
    }
    return values;
  }

  public <E extends Enum<E>> E readEnum(Class<E> type) throws IOException {
    return type.getEnumConstants()[readVInt()];
  }

  public <C extends NamedWriteable> C readNamedWriteable(Class<C> category) throws IOException {
    String name = readString();
    return registry.reader(category, name).read(this);
  }

  public <T> List<T> readList(Writeable.Reader<T> reader) throws IOException {
    int size = readVInt();
    List<T> list = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      list.add(reader.read(this));
    }
    return list;
  }

  public Object readGenericValue() throws IOException {
    return switch (readByte()) {
      case 0 -> null;
      case 1 -> readString();
      case 2 -> readInt();
      case 3 -> readLong();
      case 4 -> readDouble();
      case 5 -> readFloat();
      case 6 -> readBoolean();
      case 7 -> readByteArray();
      case 8 -> {
        int size = readVInt();
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
          map.put(readString(), readGenericValue());
        }
        yield map;
      }
      case 9 -> {
        int size = readVInt();
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          list.add(readGenericValue());
        }
        yield list;
      }
      default -> throw new IOException("unknown generic value type");
    };
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> readMap() throws IOException {
    return (Map<String, Object>) readGenericValue();
  }
}
