// Stand-in for Flutter's engine: a stream of events that Dart opens with "listen" and closes with
// "cancel"; events travel as success or error envelopes, the end of the stream as an empty message.
package io.flutter.plugin.common;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    EventSink[] active = new EventSink[1];
    messenger.setMessageHandler(name, (message, reply) -> {
      MethodCall call = codec.decodeMethodCall(message);
      if ("listen".equals(call.method)) {
        if (active[0] != null) handler.onCancel(null);
        active[0] = new EventSink() {
          @Override
          public void success(Object event) {
            if (active[0] == this) messenger.send(name, codec.encodeSuccessEnvelope(event), null);
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (active[0] == this) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails), null);
          }

          @Override
          public void endOfStream() {
            // Events sent after endOfStream still go out here; Flutter's sink drops them.
            if (active[0] == this) messenger.send(name, null, null);
          }
        };
        // A throwing onListen propagates to the sender; Flutter's channel replies with an error
        // instead.
        handler.onListen(call.arguments, active[0]);
        reply.reply(codec.encodeSuccessEnvelope(null));
      } else if ("cancel".equals(call.method)) {
        // With no open stream, cancel still calls onCancel and succeeds here; Flutter skips
        // onCancel and replies with an error.
        active[0] = null;
        handler.onCancel(call.arguments);
        reply.reply(codec.encodeSuccessEnvelope(null));
      } else {
        reply.reply(null);
      }
    });
  }
}
