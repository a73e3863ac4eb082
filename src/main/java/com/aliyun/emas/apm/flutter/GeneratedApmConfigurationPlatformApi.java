/*
 * Decodes configuration calls from Dart on two basic message channels and passes them to an
 * ApmConfigurationPlatformApi implementation. Enum arguments travel as integers and are turned
 * back into ApmLoggerLevel or ApmEnvironment by their position in values(). Every call is answered
 * with a list: a single null for success, or the three-item error description built by wrapError.
 */
package com.aliyun.emas.apm.flutter;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression", "serial"})
public class GeneratedApmConfigurationPlatformApi {

  /** Error with a code and details that is reported back over the channel. */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    /**
     * code is required. message and details may be null; they become items two and three of the
     * error reply.
     */
    public FlutterError(@NonNull String code, @androidx.annotation.Nullable String message, @androidx.annotation.Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  // Always returns exactly three items. A FlutterError supplies its own code, message and details.
  // Any other throwable supplies its toString, its simple class name, and "Cause: " plus the cause
  // (printed as null when absent) plus the stack trace. For IllegalStateException("x") the first
  // two items are "java.lang.IllegalStateException: x" and "IllegalStateException".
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

  // Incoming integers are decoded with values()[n], so declaration order must match the index
  // values: 1 becomes WARNING and 4 becomes DEBUG.
  public enum ApmLoggerLevel {
    ERROR(0),
    WARNING(1),
    NOTICE(2),
    INFO(3),
    DEBUG(4);

    final int index;

    private ApmLoggerLevel(final int index) {
      this.index = index;
    }
  }

  // Decoded by position as well: 0 is PRE and 1 is PRODUCTION.
  public enum ApmEnvironment {
    PRE(0),
    PRODUCTION(1);

    final int index;

    private ApmEnvironment(final int index) {
      this.index = index;
    }
  }

  /**
   * The core interface that each host language plugin must implement in platform_channel wrapper
   * generated from the Pigeon interface definition.
   */
  public interface ApmConfigurationPlatformApi {
    void setLoggerLevel(@NonNull ApmLoggerLevel level);
    void setEnvironment(@NonNull ApmEnvironment environment);
    /** The codec used by ApmConfigurationPlatformApi. */
    static MessageCodec<Object> getCodec() {
      // A new StandardMessageCodec is made on each call, so each channel below gets its own
      // instance. This API sends only standard values, with the enums as integers.
      return new StandardMessageCodec();
    }
    /** Sets up an instance of `ApmConfigurationPlatformApi` to handle messages through the `binaryMessenger`. */
    static void setup(BinaryMessenger binaryMessenger, ApmConfigurationPlatformApi api) {
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmConfigurationPlatformApi.setLoggerLevel", getCodec());
        // A null api clears this channel's handler instead of installing one.
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The integer indexes values(), so 3 gives INFO. A null argument stays null.
                ApmLoggerLevel levelArg = (args.get(0) == null) ? null : ApmLoggerLevel.values()[(int)args.get(0)];
                try {
                  api.setLoggerLevel(levelArg);
                  // The success reply is a one-item list holding null. On any throwable the list
                  // is replaced by wrapError's three items, and a reply is sent in both cases.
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
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmConfigurationPlatformApi.setEnvironment", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Same positional decoding as the logger level: 1 becomes PRODUCTION.
                ApmEnvironment environmentArg = (args.get(0) == null) ? null : ApmEnvironment.values()[(int)args.get(0)];
                try {
                  api.setEnvironment(environmentArg);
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
}
