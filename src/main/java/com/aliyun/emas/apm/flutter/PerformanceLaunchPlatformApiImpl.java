package com.aliyun.emas.apm.flutter;

/**
 * The PerformanceLaunch API declares no messages for this platform.
 */
public class PerformanceLaunchPlatformApiImpl implements GeneratedPerformanceLaunchPlatformApi.PerformanceLaunchPlatformApi {
}
