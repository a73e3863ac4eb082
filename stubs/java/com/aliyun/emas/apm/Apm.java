// Stand-in for the Alicloud APM SDK (not served by any registry here): keeps in memory what the
// app hands it, so the plugin's calls can be seen.
package com.aliyun.emas.apm;

import com.aliyun.emas.apm.logger.LoggerLevel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Apm {
  private static volatile ApmOptions options;
  private static volatile boolean started;
  private static volatile String userId;
  private static volatile String userNick;
  private static volatile LoggerLevel loggerLevel = LoggerLevel.INFO;
  private static final Map<String, String> customKeys = new ConcurrentHashMap<>();

  private Apm() {
  }

  public static void preStart(ApmOptions apmOptions) {
    options = apmOptions;
    userId = apmOptions.getUserId();
    userNick = apmOptions.getUserNick();
  }

  /** Starting needs the options from preStart. */
  public static void start() {
    if (options == null) throw new IllegalStateException("Apm.preStart must run before Apm.start");
    started = true;
  }

  public static void setUserId(String value) {
    userId = value;
  }

  public static void setUserNick(String value) {
    userNick = value;
  }

  public static void setCustomKey(String key, String value) {
    customKeys.put(key, value);
  }

  public static void setLoggerLevel(LoggerLevel level) {
    loggerLevel = level;
  }

  public static ApmOptions getOptions() {
    return options;
  }

  public static boolean isStarted() {
    return started;
  }

  public static String getUserId() {
    return userId;
  }

  public static String getUserNick() {
    return userNick;
  }

  public static Map<String, String> getCustomKeys() {
    return customKeys;
  }

  public static LoggerLevel getLoggerLevel() {
    return loggerLevel;
  }
}
