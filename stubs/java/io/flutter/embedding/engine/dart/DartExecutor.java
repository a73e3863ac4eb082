// Stand-in for Flutter's engine: the messenger between the platform (this app) and Dart. It keeps
// two sides: what the app registers and sends, and a Dart-side messenger that plays Flutter's Dart
// code (tests and the launcher call the app through it and receive what the app sends to Dart).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
  private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
  private final BinaryMessenger dartMessenger = new Side(platformHandlers, dartHandlers);
  private final BinaryMessenger platformMessenger = new Side(dartHandlers, platformHandlers);

  /** Delivers to the other side's handler for the channel; with none there, the reply is empty. */
  private static final class Side implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> peer;
    private final Map<String, BinaryMessageHandler> own;

    Side(Map<String, BinaryMessageHandler> peer, Map<String, BinaryMessageHandler> own) {
      this.peer = peer;
      this.own = own;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
      BinaryMessageHandler handler = peer.get(channel);
      BinaryReply reply = callback == null ? r -> { } : callback;
      // The handler runs at once on the sender's thread; Flutter delivers asynchronously through
      // the engine.
      if (handler == null) reply.reply(null);
      else handler.onMessage(message, reply);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) own.remove(channel);
      else own.put(channel, handler);
    }
  }

  public BinaryMessenger getBinaryMessenger() {
    return platformMessenger;
  }

  /** The Dart side of the engine. */
  public BinaryMessenger getDartMessenger() {
    return dartMessenger;
  }

  @Override
  public void send(String channel, ByteBuffer message, BinaryReply callback) {
    platformMessenger.send(channel, message, callback);
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    platformMessenger.setMessageHandler(channel, handler);
  }
}
