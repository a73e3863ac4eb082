/*
 * Defines the message types and channel wiring for the core APM calls from Dart. toList flattens
 * ApmOptionsMessage and CustomKeyValueMessage to ordered lists, and fromList rebuilds them.
 * ApmPlatformApiCodec tags the two types with the bytes 128 and 129 so they can cross the channel
 * alongside standard values. setup registers five channels, one for each ApmPlatformApi method.
 * Each handler takes the first argument from the incoming list, calls the api, and replies with
 * either a one-item null list or the error list from wrapError.
 */
package com.aliyun.emas.apm.flutter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression", "serial"})
public class GeneratedApmPlatformApi {

  /** Error with a code and details that is reported back over the channel. */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    /**
     * An api method can throw this to choose the code, message and details that Dart receives,
     * instead of the generic items wrapError uses for other exceptions.
     */
    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  // Always returns exactly three items. A FlutterError gives code, message and details. Any other
  // throwable gives its toString, its simple class name, and a text of "Cause: " plus the cause
  // and ", Stacktrace: " plus the full trace. A missing cause prints as null in that text.
  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    ArrayList<Object> errorList = new ArrayList<Object>(3);
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add(
          "Cause: "
              + exception.getCause()
              + ", Stacktrace: "
              + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class ApmOptionsMessage {
    /** your app key. */
    private @NonNull String appKey;

    /**
     * May return null if the object was made with the no-arg constructor and setAppKey was never
     * called, since the field has no default.
     */
    public @NonNull String getAppKey() {
      return appKey;
    }

    /**
     * appKey, appSecret and components reject null with IllegalStateException. The other fields
     * accept null.
     */
    public void setAppKey(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"appKey\" is null.");
      }
      this.appKey = setterArg;
    }

    /** app secret. */
    private @NonNull String appSecret;

    public @NonNull String getAppSecret() {
      return appSecret;
    }

    public void setAppSecret(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"appSecret\" is null.");
      }
      this.appSecret = setterArg;
    }

    /** app security code */
    private @Nullable String appRsaSecret;

    public @Nullable String getAppRsaSecret() {
      return appRsaSecret;
    }

    /**
     * appRsaSecret, channel, userNick and userId are optional. start forwards each one only when
     * it is neither null nor empty.
     */
    public void setAppRsaSecret(@Nullable String setterArg) {
      this.appRsaSecret = setterArg;
    }

    private @Nullable String appGroupId;

    public @Nullable String getAppGroupId() {
      return appGroupId;
    }

    public void setAppGroupId(@Nullable String setterArg) {
      this.appGroupId = setterArg;
    }

    /** channel */
    private @Nullable String channel;

    public @Nullable String getChannel() {
      return channel;
    }

    public void setChannel(@Nullable String setterArg) {
      this.channel = setterArg;
    }

    private @Nullable String userNick;

    public @Nullable String getUserNick() {
      return userNick;
    }

    public void setUserNick(@Nullable String setterArg) {
      this.userNick = setterArg;
    }

    private @Nullable String userId;

    public @Nullable String getUserId() {
      return userId;
    }

    public void setUserId(@Nullable String setterArg) {
      this.userId = setterArg;
    }

    /**
     * The list itself is required, but its entries may be null. start skips null names.
     */
    private @NonNull List<String> components;

    public @NonNull List<String> getComponents() {
      return components;
    }

    public void setComponents(@NonNull List<String> setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"components\" is null.");
      }
      this.components = setterArg;
    }

    /** Constructor is non-public to enforce null safety; use Builder. */
    ApmOptionsMessage() {}

    /**
     * The builder stores values without checks. Null checks for the required fields happen only in
     * build, through the message's setters.
     */
    public static final class Builder {

      private @Nullable String appKey;

      /**
       * A null here is accepted and caught only when build runs.
       */
      public @NonNull ApmOptionsMessage.Builder setAppKey(@NonNull String setterArg) {
        this.appKey = setterArg;
        return this;
      }

      private @Nullable String appSecret;

      public @NonNull ApmOptionsMessage.Builder setAppSecret(@NonNull String setterArg) {
        this.appSecret = setterArg;
        return this;
      }

      private @Nullable String appRsaSecret;

      public @NonNull ApmOptionsMessage.Builder setAppRsaSecret(@Nullable String setterArg) {
        this.appRsaSecret = setterArg;
        return this;
      }

      private @Nullable String appGroupId;

      public @NonNull ApmOptionsMessage.Builder setAppGroupId(@Nullable String setterArg) {
        this.appGroupId = setterArg;
        return this;
      }

      private @Nullable String channel;

      public @NonNull ApmOptionsMessage.Builder setChannel(@Nullable String setterArg) {
        this.channel = setterArg;
        return this;
      }

      private @Nullable String userNick;

      public @NonNull ApmOptionsMessage.Builder setUserNick(@Nullable String setterArg) {
        this.userNick = setterArg;
        return this;
      }

      private @Nullable String userId;

      public @NonNull ApmOptionsMessage.Builder setUserId(@Nullable String setterArg) {
        this.userId = setterArg;
        return this;
      }

      private @Nullable List<String> components;

      public @NonNull ApmOptionsMessage.Builder setComponents(@NonNull List<String> setterArg) {
        this.components = setterArg;
        return this;
      }

      /**
       * Throws IllegalStateException if appKey, appSecret or components was never set. A builder
       * given only setAppKey("k") fails at setAppSecret(null).
       */
      public @NonNull ApmOptionsMessage build() {
        ApmOptionsMessage pigeonReturn = new ApmOptionsMessage();
        pigeonReturn.setAppKey(appKey);
        pigeonReturn.setAppSecret(appSecret);
        pigeonReturn.setAppRsaSecret(appRsaSecret);
        pigeonReturn.setAppGroupId(appGroupId);
        pigeonReturn.setChannel(channel);
        pigeonReturn.setUserNick(userNick);
        pigeonReturn.setUserId(userId);
        pigeonReturn.setComponents(components);
        return pigeonReturn;
      }
    }

    /**
     * The field order here is the wire format: appKey 0, appSecret 1, appRsaSecret 2, appGroupId
     * 3, channel 4, userNick 5, userId 6, components 7. fromList reads the same positions, so the
     * two must change together.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(8);
      toListResult.add(appKey);
      toListResult.add(appSecret);
      toListResult.add(appRsaSecret);
      toListResult.add(appGroupId);
      toListResult.add(channel);
      toListResult.add(userNick);
      toListResult.add(userId);
      toListResult.add(components);
      return toListResult;
    }

    /**
     * Rebuilds a message from the eight-item list that toList writes. Each position is cast to its
     * field's type. A null at position 0, 1 or 7 makes the matching setter throw
     * IllegalStateException.
     */
    static @NonNull ApmOptionsMessage fromList(@NonNull ArrayList<Object> list) {
      ApmOptionsMessage pigeonResult = new ApmOptionsMessage();
      Object appKey = list.get(0);
      pigeonResult.setAppKey((String) appKey);
      Object appSecret = list.get(1);
      pigeonResult.setAppSecret((String) appSecret);
      Object appRsaSecret = list.get(2);
      pigeonResult.setAppRsaSecret((String) appRsaSecret);
      Object appGroupId = list.get(3);
      pigeonResult.setAppGroupId((String) appGroupId);
      Object channel = list.get(4);
      pigeonResult.setChannel((String) channel);
      Object userNick = list.get(5);
      pigeonResult.setUserNick((String) userNick);
      Object userId = list.get(6);
      pigeonResult.setUserId((String) userId);
      Object components = list.get(7);
      pigeonResult.setComponents((List<String>) components);
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class CustomKeyValueMessage {
    private @NonNull String key;

    public @NonNull String getKey() {
      return key;
    }

    /**
     * key is required. value may be null, and ApmPlatformApiImpl.setCustomProperty drops entries
     * whose value is null.
     */
    public void setKey(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"key\" is null.");
      }
      this.key = setterArg;
    }

    private @Nullable String value;

    public @Nullable String getValue() {
      return value;
    }

    public void setValue(@Nullable String setterArg) {
      this.value = setterArg;
    }

    /** Constructor is non-public to enforce null safety; use Builder. */
    CustomKeyValueMessage() {}

    public static final class Builder {

      private @Nullable String key;

      public @NonNull CustomKeyValueMessage.Builder setKey(@NonNull String setterArg) {
        this.key = setterArg;
        return this;
      }

      private @Nullable String value;

      public @NonNull CustomKeyValueMessage.Builder setValue(@Nullable String setterArg) {
        this.value = setterArg;
        return this;
      }

      /**
       * Throws IllegalStateException from setKey when no key was set.
       */
      public @NonNull CustomKeyValueMessage build() {
        CustomKeyValueMessage pigeonReturn = new CustomKeyValueMessage();
        pigeonReturn.setKey(key);
        pigeonReturn.setValue(value);
        return pigeonReturn;
      }
    }

    /**
     * key goes at position 0 and value at position 1, the order fromList reads back.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(2);
      toListResult.add(key);
      toListResult.add(value);
      return toListResult;
    }

    /**
     * Position 0 becomes the key and position 1 the value. A null key throws
     * IllegalStateException.
     */
    static @NonNull CustomKeyValueMessage fromList(@NonNull ArrayList<Object> list) {
      CustomKeyValueMessage pigeonResult = new CustomKeyValueMessage();
      Object key = list.get(0);
      pigeonResult.setKey((String) key);
      Object value = list.get(1);
      pigeonResult.setValue((String) value);
      return pigeonResult;
    }
  }

  /**
   * The core interface that each host language plugin must implement in platform_channel wrapper
   * generated from the Pigeon interface definition.
   */
  public interface ApmPlatformApi {
    void start(@NonNull ApmOptionsMessage optionsMessage);
    void setUserNick(@NonNull String userNick);
    void setUserId(@NonNull String userId);
    void setCustomProperty(@NonNull CustomKeyValueMessage keyValueMessage);
    void setCustomProperties(@NonNull List<CustomKeyValueMessage> messageList);
    /** The codec used by ApmPlatformApi. */
    static MessageCodec<Object> getCodec() {
      // Returns the shared codec, so the two message classes are decoded from their type bytes on
      // every channel of this API.
      return ApmPlatformApiCodec.INSTANCE;
    }
    /** Sets up an instance of `ApmPlatformApi` to handle messages through the `binaryMessenger`. */
    static void setup(BinaryMessenger binaryMessenger, ApmPlatformApi api) {
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmPlatformApi.start", getCodec());
        // A null api clears this channel's handler instead of installing one. The same pattern
        // repeats for all five channels.
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The codec has already turned tag 128 and its list into an ApmOptionsMessage, so
                // this is a plain cast of the first argument.
                ApmOptionsMessage optionsMessageArg = (ApmOptionsMessage) args.get(0);
                try {
                  api.start(optionsMessageArg);
                  // The success reply is a single-item list containing null. A throwable from
                  // start replaces it with wrapError's three items, and a reply is sent either
                  // way.
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmPlatformApi.setUserNick", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Strings arrive as standard values, so no custom type tag is involved.
                String userNickArg = (String) args.get(0);
                try {
                  api.setUserNick(userNickArg);
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmPlatformApi.setUserId", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Decoded the same way as the nick: a plain string cast of the first argument.
                String userIdArg = (String) args.get(0);
                try {
                  api.setUserId(userIdArg);
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmPlatformApi.setCustomProperty", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Already decoded through type byte 129 in the codec.
                CustomKeyValueMessage keyValueMessageArg = (CustomKeyValueMessage) args.get(0);
                try {
                  api.setCustomProperty(keyValueMessageArg);
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmPlatformApi.setCustomProperties", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The list itself is a standard value. Each element inside it was decoded
                // separately as a CustomKeyValueMessage through tag 129.
                List<CustomKeyValueMessage> messageListArg = (List<CustomKeyValueMessage>) args.get(0);
                try {
                  api.setCustomProperties(messageListArg);
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }
  // Extends the standard codec with two custom types. Values tagged 128 are read as
  // ApmOptionsMessage and values tagged 129 as CustomKeyValueMessage, each carried as its toList
  // output. All other tags and values fall through to StandardMessageCodec.
  private static class ApmPlatformApiCodec extends StandardMessageCodec {
    public static final ApmPlatformApiCodec INSTANCE = new ApmPlatformApiCodec();

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // The tag byte has already been read by the time this runs. readValue then reads the nested
      // list that follows, and fromList turns it into the message object.
      switch (type) {
        case (byte) 128:
          return ApmOptionsMessage.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 129:
          return CustomKeyValueMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // Writes the tag byte first and then the message's toList output as an ordinary list, the
      // reverse of readValueOfType. A CustomKeyValueMessage with key "k" and value "v" goes out as
      // 129 followed by the encoded list ["k", "v"].
      if (value instanceof ApmOptionsMessage) {
        stream.write(128);
        writeValue(stream, ((ApmOptionsMessage) value).toList());
      } else if (value instanceof CustomKeyValueMessage) {
        stream.write(129);
        writeValue(stream, ((CustomKeyValueMessage) value).toList());
      } else{
        // All other values, including the reply lists and plain strings, use the standard
        // encoding.
        super.writeValue(stream, value);
      }
    }
  }
}
