package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.logger.LoggerLevel;

/**
 * Maps the Dart logger level onto the SDK's LoggerLevel.
 */
public class ApmConfigurationPlatformApiImpl implements GeneratedApmConfigurationPlatformApi.ApmConfigurationPlatformApi {
    @Override
    public void setLoggerLevel(GeneratedApmConfigurationPlatformApi.ApmLoggerLevel level) {
        // INFO is the fallback, so NOTICE, which has no case below, is logged at INFO.
        LoggerLevel l = LoggerLevel.INFO;
        // A null level from the channel would throw here; the handler turns that into an error
        // reply.
        switch (level) {
            case INFO:
                l = LoggerLevel.INFO;
                break;
            case ERROR:
                l = LoggerLevel.ERROR;
                break;
            case DEBUG:
                l = LoggerLevel.DEBUG;
                break;
            case WARNING:
                l = LoggerLevel.WARN;
                break;
        }
        Apm.setLoggerLevel(l);
    }

    /**
     * The environment arrives but is ignored, so PRE and PRODUCTION behave the same.
     */
    @Override
    public void setEnvironment(GeneratedApmConfigurationPlatformApi.ApmEnvironment environment) {
        // not support
    }
}
