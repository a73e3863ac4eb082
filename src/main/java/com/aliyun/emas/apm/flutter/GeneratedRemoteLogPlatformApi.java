package com.aliyun.emas.apm.flutter;

import io.flutter.plugin.common.BinaryMessenger;

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression", "serial"})
public class GeneratedRemoteLogPlatformApi {

  /**
   * The core interface that each host language plugin must implement in platform_channel wrapper
   * generated from the Pigeon interface definition. It declares no messages, so setup opens no
   * channel.
   */
  public interface RemoteLogPlatformApi {
    /** Sets up an instance of `RemoteLogPlatformApi` to handle messages through the `binaryMessenger`. */
    static void setup(BinaryMessenger binaryMessenger, RemoteLogPlatformApi api) {
    }
  }
}
