/*
 * Maps the log level sent from Dart onto the Apm library's LoggerLevel and applies it. The
 * environment setting is accepted and ignored.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.logger.LoggerLevel;

public class ApmConfigurationPlatformApiImpl implements GeneratedApmConfigurationPlatformApi.ApmConfigurationPlatformApi {
    @Override
    public void setLoggerLevel(GeneratedApmConfigurationPlatformApi.ApmLoggerLevel level) {
        // INFO is the starting value. NOTICE has no case below, so a NOTICE request ends up as
        // LoggerLevel.INFO. WARNING maps to the library's WARN name.
        LoggerLevel loggerLevel = LoggerLevel.INFO;
        switch (level) {
            case INFO:
                loggerLevel = LoggerLevel.INFO;
                break;
            case ERROR:
                loggerLevel = LoggerLevel.ERROR;
                break;
            case DEBUG:
                loggerLevel = LoggerLevel.DEBUG;
                break;
            case WARNING:
                loggerLevel = LoggerLevel.WARN;
                break;
        }
        Apm.setLoggerLevel(loggerLevel);
    }

    @Override
    public void setEnvironment(GeneratedApmConfigurationPlatformApi.ApmEnvironment environment) {
        // not support
    }
}
