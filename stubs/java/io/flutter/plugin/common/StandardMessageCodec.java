// Stand-in for Flutter's engine: the standard binary message format (little-endian, one type byte
// per value, sizes in one, three or five bytes). Pigeon codecs subclass it for their own types.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
  private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6;
  private static final byte STRING = 7, BYTES = 8, LIST = 12, MAP = 13;

  @Override
  public ByteBuffer encodeMessage(Object message) {
    if (message == null) return null;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeValue(stream, message);
    return ByteBuffer.wrap(stream.toByteArray());
  }

  @Override
  public Object decodeMessage(ByteBuffer message) {
    if (message == null) return null;
    // The stub reads a copy from the start, always little-endian, and leaves the caller's buffer
    // unchanged; Flutter reads the buffer itself in native byte order from its current position.
    ByteBuffer buffer = message.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    buffer.rewind();
    Object value = readValue(buffer);
    if (buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    return value;
  }

  protected void writeValue(ByteArrayOutputStream stream, Object value) {
    if (value == null) {
      stream.write(NULL);
    } else if (value instanceof Boolean) {
      stream.write((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      stream.write(INT);
      writeLittleEndian(stream, ((Number) value).intValue(), 4);
    } else if (value instanceof Long) {
      stream.write(LONG);
      writeLittleEndian(stream, (Long) value, 8);
    } else if (value instanceof Float || value instanceof Double) {
      stream.write(DOUBLE);
      writeAlignment(stream, 8);
      writeLittleEndian(stream, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
    } else if (value instanceof CharSequence) {
      stream.write(STRING);
      writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof byte[]) {
      stream.write(BYTES);
      writeBytes(stream, (byte[]) value);
    } else if (value instanceof List) {
      stream.write(LIST);
      writeSize(stream, ((List<?>) value).size());
      for (Object item : (List<?>) value) writeValue(stream, item);
    } else if (value instanceof Map) {
      stream.write(MAP);
      writeSize(stream, ((Map<?, ?>) value).size());
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        writeValue(stream, entry.getKey());
        writeValue(stream, entry.getValue());
      }
    } else {
      // A BigInteger, or an int, long, float or double array, ends up here and is refused;
      // Flutter's codec encodes each of them.
      throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
  }

  protected final Object readValue(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    return readValueOfType(buffer.get(), buffer);
  }

  protected Object readValueOfType(byte type, ByteBuffer buffer) {
    switch (type) {
      case NULL: return null;
      case TRUE: return true;
      case FALSE: return false;
      case INT: return buffer.getInt();
      case LONG: return buffer.getLong();
      case DOUBLE:
        readAlignment(buffer, 8);
        return buffer.getDouble();
      case STRING: return new String(readBytes(buffer), StandardCharsets.UTF_8);
      case BYTES: return readBytes(buffer);
      case LIST: {
        int size = readSize(buffer);
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(readValue(buffer));
        return list;
      }
      case MAP: {
        int size = readSize(buffer);
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
        return map;
      }
      // The type bytes Flutter uses for those values also end up here and fail.
      default: throw new IllegalArgumentException("Message corrupted, type " + type);
    }
  }

  protected static final void writeSize(ByteArrayOutputStream stream, int size) {
    if (size < 254) {
      stream.write(size);
    } else if (size <= 0xffff) {
      stream.write(254);
      writeLittleEndian(stream, size, 2);
    } else {
      stream.write(255);
      writeLittleEndian(stream, size, 4);
    }
  }

  protected static final int readSize(ByteBuffer buffer) {
    int first = buffer.get() & 0xff;
    if (first < 254) return first;
    return first == 254 ? buffer.getShort() & 0xffff : buffer.getInt();
  }

  private static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
    writeSize(stream, bytes.length);
    stream.write(bytes, 0, bytes.length);
  }

  private static byte[] readBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[readSize(buffer)];
    buffer.get(bytes);
    return bytes;
  }

  private static void writeLittleEndian(ByteArrayOutputStream stream, long value, int byteCount) {
    for (int i = 0; i < byteCount; i++) stream.write((int) (value >>> (8 * i)) & 0xff);
  }

  private static void writeAlignment(ByteArrayOutputStream stream, int alignment) {
    while (stream.size() % alignment != 0) stream.write(0);
  }

  private static void readAlignment(ByteBuffer buffer, int alignment) {
    int mod = buffer.position() % alignment;
    if (mod != 0) buffer.position(buffer.position() + alignment - mod);
  }
}
