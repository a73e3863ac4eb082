package com.aliyun.emas.apm.flutter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression", "serial"})
public class GeneratedCustomEventPlatformApi {

  /** Error with a code and details that is reported back over the channel. */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    // The error reply always has three entries: code, message and details. Any other throwable
    // maps to its toString, its simple class name, and its cause with the stack trace.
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
  public static final class CustomEventDimensionMessage {
    private @NonNull String key;

    public @NonNull String getKey() {
      return key;
    }

    private @NonNull String value;

    public @NonNull String getValue() {
      return value;
    }

    /** Constructor is non-public to enforce null safety. */
    CustomEventDimensionMessage() {}

    static @NonNull CustomEventDimensionMessage fromList(@NonNull ArrayList<Object> list) {
      CustomEventDimensionMessage pigeonResult = new CustomEventDimensionMessage();
      // Unlike ExceptionModelMessage, there is no null check here, so a null key or value passes
      // through as null.
      pigeonResult.key = (String) list.get(0);
      pigeonResult.value = (String) list.get(1);
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class CustomEventMetricMessage {
    private @NonNull String key;

    public @NonNull String getKey() {
      return key;
    }

    private @NonNull Double value;

    public @NonNull Double getValue() {
      return value;
    }

    /** Constructor is non-public to enforce null safety. */
    CustomEventMetricMessage() {}

    static @NonNull CustomEventMetricMessage fromList(@NonNull ArrayList<Object> list) {
      CustomEventMetricMessage pigeonResult = new CustomEventMetricMessage();
      pigeonResult.key = (String) list.get(0);
      // The standard codec decodes a Dart double as Double; any other type throws
      // ClassCastException.
      pigeonResult.value = (Double) list.get(1);
      return pigeonResult;
    }
  }

  /**
   * The core interface that each host language plugin must implement in platform_channel wrapper
   * generated from the Pigeon interface definition.
   */
  public interface CustomEventPlatformApi {
    void trackEvent(@NonNull String name, @Nullable List<CustomEventMetricMessage> metrics, @Nullable List<CustomEventDimensionMessage> dimensions);
    /** The codec used by CustomEventPlatformApi. */
    static MessageCodec<Object> getCodec() {
      return CustomEventPlatformApiCodec.INSTANCE;
    }
    /** Sets up an instance of `CustomEventPlatformApi` to handle messages through the `binaryMessenger`. */
    static void setup(BinaryMessenger binaryMessenger, CustomEventPlatformApi api) {
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.CustomEventPlatformApi.trackEvent", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                String nameArg = (String) args.get(0);
                // List elements were already decoded as messages through codec tags 128 and 129.
                List<CustomEventMetricMessage> metricsArg = (List<CustomEventMetricMessage>) args.get(1);
                List<CustomEventDimensionMessage> dimensionsArg = (List<CustomEventDimensionMessage>) args.get(2);
                try {
                  api.trackEvent(nameArg, metricsArg, dimensionsArg);
                  // Success is a one-element list holding null, which the caller tells apart from
                  // the three-element error list.
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          // A null api removes the handler for trackEvent.
          channel.setMessageHandler(null);
        }
      }
    }
  }
  // Tags 128 and 129 mark the two message classes and must match the Dart codec.
  private static class CustomEventPlatformApiCodec extends StandardMessageCodec {
    public static final CustomEventPlatformApiCodec INSTANCE = new CustomEventPlatformApiCodec();

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        // The tag numbers follow the two classes' order here and must match the Dart codec.
        case (byte) 128:
          return CustomEventDimensionMessage.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 129:
          return CustomEventMetricMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }
  }
}
