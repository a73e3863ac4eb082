// Stand-in for Flutter's engine: method calls as (name, arguments) and replies as envelopes,
// success (0, value) or error (1, code, message, details), over the standard message format.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
  private final Codec codec = new Codec();

  private static final class Codec extends StandardMessageCodec {
    ByteBuffer encode(Object... values) {
      return envelope(null, values);
    }

    /** The kind byte goes into the same stream as the values, so doubles align as they are read. */
    ByteBuffer envelope(Integer kind, Object... values) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      if (kind != null) stream.write(kind);
      for (Object value : values) writeValue(stream, value);
      return ByteBuffer.wrap(stream.toByteArray());
    }

    Object read(ByteBuffer buffer) {
      return readValue(buffer);
    }
  }

  private static ByteBuffer reading(ByteBuffer message) {
    ByteBuffer buffer = message.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    buffer.rewind();
    return buffer;
  }

  public ByteBuffer encodeMethodCall(MethodCall call) {
    return codec.encode(call.method, call.arguments);
  }

  public MethodCall decodeMethodCall(ByteBuffer message) {
    ByteBuffer buffer = reading(message);
    Object method = codec.read(buffer);
    Object arguments = codec.read(buffer);
    if (!(method instanceof String) || buffer.hasRemaining()) throw new IllegalArgumentException("Method call corrupted");
    return new MethodCall((String) method, arguments);
  }

  public ByteBuffer encodeSuccessEnvelope(Object result) {
    return codec.envelope(0, result);
  }

  public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
    return codec.envelope(1, code, message, details);
  }

  /** Hands a decoded envelope to the result: success or error. */
  public void decodeEnvelope(ByteBuffer envelope, MethodChannel.Result result) {
    // Unlike Flutter, which returns the value, throws FlutterException on error and rejects
    // trailing bytes, this stub calls the result and ignores trailing bytes.
    ByteBuffer buffer = reading(envelope);
    byte kind = buffer.get();
    if (kind == 0) {
      result.success(codec.read(buffer));
    } else if (kind == 1) {
      Object code = codec.read(buffer);
      Object message = codec.read(buffer);
      result.error((String) code, (String) message, codec.read(buffer));
    } else {
      throw new IllegalArgumentException("Envelope corrupted");
    }
  }
}
