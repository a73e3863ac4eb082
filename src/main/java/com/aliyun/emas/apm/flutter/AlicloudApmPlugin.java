/*
 * When the plugin is attached to an engine, it installs one handler object for each of six APIs on
 * that engine's binary messenger. Calls from Dart on each API's channels then reach the matching
 * Impl class. Nothing is shared between the handlers here.
 */
package com.aliyun.emas.apm.flutter;

import android.app.Application;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class AlicloudApmPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context is cast to Application because ApmPlatformApiImpl passes it into
        // ApmOptions when start runs.
        GeneratedApmPlatformApi.ApmPlatformApi.setup(binding.getBinaryMessenger(), new ApmPlatformApiImpl((Application) binding.getApplicationContext()));

        GeneratedCrashAnalysisPlatformApi.CrashAnalysisPlatformApi.setup(binding.getBinaryMessenger(), new CrashAnalysisPlatformApiImpl());

        GeneratedApmConfigurationPlatformApi.ApmConfigurationPlatformApi.setup(binding.getBinaryMessenger(), new ApmConfigurationPlatformApiImpl());

        GeneratedPerformanceLaunchPlatformApi.PerformanceLaunchPlatformApi.setup(binding.getBinaryMessenger(), new PerformanceLaunchPlatformApiImpl());

        GeneratedRemoteLogPlatformApi.RemoteLogPlatformApi.setup(binding.getBinaryMessenger(), new RemoteLogPlatformApiImpl());

        GeneratedCustomEventPlatformApi.CustomEventPlatformApi.setup(binding.getBinaryMessenger(), new CustomEventPlatformApiImpl());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
