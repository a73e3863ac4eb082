package com.aliyun.emas.apm.flutter;

/**
 * The RemoteLog API declares no messages for this platform.
 */
public class RemoteLogPlatformApiImpl implements GeneratedRemoteLogPlatformApi.RemoteLogPlatformApi {
}
