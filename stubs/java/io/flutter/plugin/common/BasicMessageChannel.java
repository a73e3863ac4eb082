// Stand-in for Flutter's engine: plain messages through a codec, with replies.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }

  public void send(T message, Reply<T> callback) {
    messenger.send(name, codec.encodeMessage(message), callback == null ? null : bytes -> callback.reply(codec.decodeMessage(bytes)));
  }

  public void setMessageHandler(MessageHandler<T> handler) {
    // A throwing handler's exception propagates to the sender here; Flutter's channel logs it and
    // replies null instead.
    messenger.setMessageHandler(name, handler == null ? null
        : (message, reply) -> handler.onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer))));
  }
}
