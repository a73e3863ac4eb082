/*
 * Host side of Pigeon messaging for crash analysis. setup registers one BasicMessageChannel per
 * API method on the binary messenger. Each handler casts the argument list, calls the
 * CrashAnalysisPlatformApi implementation, and replies with a list: a single null on success, or
 * wrapError's three entries when anything is thrown. The codec rebuilds ExceptionModelMessage and
 * StackFrameMessage from positional lists through their fromList methods. Passing a null api
 * clears all three handlers.
 */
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
public class GeneratedCrashAnalysisPlatformApi {

  /** Error with a code and details that is reported back over the channel. */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    /**
     * code, message and details become the three entries of the error reply built by wrapError.
     */
    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    // Builds the three-entry error reply. A FlutterError gives its code, message and details. Any
    // other throwable gives toString, its simple class name, and a text with the cause and stack
    // trace. For example, IllegalStateException("x") becomes ["java.lang.IllegalStateException:
    // x", "IllegalStateException", "Cause: null, Stacktrace: ..."].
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

  // Decoded by position, so the declared order must match the Dart side.
  public enum FlutterSourceLanguage {
    DART(0),
    JAVA(1);

    /**
     * No decoding in this file reads this field; ExceptionModelMessage.fromList picks the constant
     * by its position in values().
     */
    final int index;

    private FlutterSourceLanguage(final int index) {
      this.index = index;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class StackFrameMessage {
    private @Nullable String address;

    public @Nullable String getAddress() {
      return address;
    }

    private @Nullable String file;

    public @Nullable String getFile() {
      return file;
    }

    private @Nullable String library;

    public @Nullable String getLibrary() {
      return library;
    }

    /**
     * Always stored as Long, even when the codec delivers the value as an Integer (see fromList).
     */
    private @Nullable Long line;

    public @Nullable Long getLine() {
      return line;
    }

    private @Nullable String symbol;

    public @Nullable String getSymbol() {
      return symbol;
    }

    /** Constructor is non-public to enforce null safety. */
    StackFrameMessage() {}

    /**
     * All five fields are nullable and read by position with no null checks: address, file,
     * library, line, symbol.
     */
    static @NonNull StackFrameMessage fromList(@NonNull ArrayList<Object> list) {
      StackFrameMessage pigeonResult = new StackFrameMessage();
      pigeonResult.address = (String) list.get(0);
      pigeonResult.file = (String) list.get(1);
      pigeonResult.library = (String) list.get(2);
      Object line = list.get(3);
      // The standard codec decodes small whole numbers as Integer and larger ones as Long. The
      // conditional widens both to long, so for example 42 is stored as 42L.
      pigeonResult.line = (line == null) ? null : ((line instanceof Integer) ? (Integer) line : (Long) line);
      pigeonResult.symbol = (String) list.get(4);
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class ExceptionModelMessage {
    private @NonNull String name;

    public @NonNull String getName() {
      return name;
    }

    private @Nullable String reason;

    public @Nullable String getReason() {
      return reason;
    }

    private @Nullable List<StackFrameMessage> stackTrace;

    public @Nullable List<StackFrameMessage> getStackTrace() {
      return stackTrace;
    }

    private @NonNull FlutterSourceLanguage language;

    public @NonNull FlutterSourceLanguage getLanguage() {
      return language;
    }

    private @Nullable Boolean custom;

    public @Nullable Boolean getCustom() {
      return custom;
    }

    private @Nullable Boolean quitApp;

    public @Nullable Boolean getQuitApp() {
      return quitApp;
    }

    private @Nullable Boolean urgent;

    public @Nullable Boolean getUrgent() {
      return urgent;
    }

    /** Constructor is non-public to enforce null safety. */
    ExceptionModelMessage() {}

    /**
     * Reads each field by fixed position: name, reason, stackTrace, language (as its index),
     * custom, quitApp, urgent. A null name or language throws.
     */
    static @NonNull ExceptionModelMessage fromList(@NonNull ArrayList<Object> list) {
      ExceptionModelMessage pigeonResult = new ExceptionModelMessage();
      Object name = list.get(0);
      if (name == null) {
        throw new IllegalStateException("Nonnull field \"name\" is null.");
      }
      pigeonResult.name = (String) name;
      pigeonResult.reason = (String) list.get(1);
      // The cast is unchecked. The elements are StackFrameMessage objects only when the sender
      // tagged each frame 129 and the codec decoded them.
      pigeonResult.stackTrace = (List<StackFrameMessage>) list.get(2);
      Object language = list.get(3);
      if (language == null) {
        throw new IllegalStateException("Nonnull field \"language\" is null.");
      }
      // The value must arrive as an Integer. Index 1 gives JAVA, and an index outside 0 to 1
      // throws ArrayIndexOutOfBoundsException.
      pigeonResult.language = FlutterSourceLanguage.values()[(int) language];
      pigeonResult.custom = (Boolean) list.get(4);
      pigeonResult.quitApp = (Boolean) list.get(5);
      pigeonResult.urgent = (Boolean) list.get(6);
      return pigeonResult;
    }
  }

  /**
   * The core interface that each host language plugin must implement in platform_channel wrapper
   * generated from the Pigeon interface definition.
   */
  public interface CrashAnalysisPlatformApi {
    void log(@NonNull String message);
    void recordException(@NonNull ExceptionModelMessage exceptionModel);
    void recordInternalProperty(@NonNull String name, @Nullable Object value);
    /** The codec used by CrashAnalysisPlatformApi. */
    static MessageCodec<Object> getCodec() {
      // Every API channel shares this one codec instance, so both message types decode on any of
      // them.
      return CrashAnalysisPlatformApiCodec.INSTANCE;
    }
    /** Sets up an instance of `CrashAnalysisPlatformApi` to handle messages through the `binaryMessenger`. */
    static void setup(BinaryMessenger binaryMessenger, CrashAnalysisPlatformApi api) {
      {
        // Each method has its own channel name, which must match the one Dart sends on.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.CrashAnalysisPlatformApi.log", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                String messageArg = (String) args.get(0);
                try {
                  api.log(messageArg);
                  // A success reply is a one-element list holding null; a failure replaces the
                  // list with wrapError's three entries.
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  // Any Throwable, Errors included, is caught here and sent back as an error reply
                  // instead of escaping the handler.
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          // With no api, the handler is removed, so messages on this channel are no longer
          // handled.
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.CrashAnalysisPlatformApi.recordException", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Already an ExceptionModelMessage, because the codec decoded the value tagged
                // 128.
                ExceptionModelMessage exceptionModelArg = (ExceptionModelMessage) args.get(0);
                try {
                  api.recordException(exceptionModelArg);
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
                binaryMessenger, "dev.flutter.pigeon.alicloud_apm.CrashAnalysisPlatformApi.recordInternalProperty", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                String nameArg = (String) args.get(0);
                // Passed on untyped: it can be any value the standard codec supports, including
                // null.
                Object valueArg = args.get(1);
                try {
                  api.recordInternalProperty(nameArg, valueArg);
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
  // Tags 128 and 129 mark the two message classes and must match the Dart codec.
  private static class CrashAnalysisPlatformApiCodec extends StandardMessageCodec {
    public static final CrashAnalysisPlatformApiCodec INSTANCE = new CrashAnalysisPlatformApiCodec();

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          return ExceptionModelMessage.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 129:
          return StackFrameMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          // Any other tag, which covers the ordinary types, is decoded by StandardMessageCodec.
          return super.readValueOfType(type, buffer);
      }
    }
  }
}
