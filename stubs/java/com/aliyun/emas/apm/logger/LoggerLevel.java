// Stand-in for the Alicloud APM SDK: log levels.
package com.aliyun.emas.apm.logger;

public enum LoggerLevel {
  DEBUG, INFO, WARN, ERROR
}
