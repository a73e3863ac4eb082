/*
 * Handles the core APM calls from Dart. start turns an options message into ApmOptions and
 * launches the Apm library. The other methods forward the user nick, the user id and custom
 * key/value properties to that library. The Application given at construction goes into the
 * ApmOptions built by start.
 */
package com.aliyun.emas.apm.flutter;

import android.app.Application;
import android.text.TextUtils;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.crash.ApmCrashAnalysisComponent;
import com.aliyun.emas.apm.custom.event.ApmCustomEventComponent;
import com.aliyun.emas.apm.performance.ApmPerformanceComponent;
import com.aliyun.emas.apm.remote.log.ApmRemoteLogComponent;

import java.util.List;

public class ApmPlatformApiImpl implements GeneratedApmPlatformApi.ApmPlatformApi {
    private final Application application;

    ApmPlatformApiImpl(Application application) {
        this.application = application;
    }

    @Override
    public void start(GeneratedApmPlatformApi.ApmOptionsMessage optionsMessage) {
        // Key, secret and application are always passed on. Each optional field below is set only
        // when it is non-empty, because TextUtils.isEmpty treats both null and "" as empty.
        ApmOptions.Builder builder = new ApmOptions.Builder()
                .setAppKey(optionsMessage.getAppKey())
                .setAppSecret(optionsMessage.getAppSecret())
                .setApplication(this.application);
        if (!TextUtils.isEmpty(optionsMessage.getChannel())) {
            builder.setChannel(optionsMessage.getChannel());
        }
        if (!TextUtils.isEmpty(optionsMessage.getAppRsaSecret())) {
            builder.setAppRsaSecret(optionsMessage.getAppRsaSecret());
        }
        if (!TextUtils.isEmpty(optionsMessage.getUserId())) {
            builder.setUserId(optionsMessage.getUserId());
        }
        if (!TextUtils.isEmpty(optionsMessage.getUserNick())) {
            builder.setUserNick(optionsMessage.getUserNick());
        }
        // Names are matched exactly against four known strings. Null entries are skipped and
        // unknown names add nothing, so ["crashAnalysis", "foo"] enables only the crash component.
        if (optionsMessage.getComponents() != null) {
            for (String componentName : optionsMessage.getComponents()) {
                if (componentName == null) {
                    continue;
                }
                if (TextUtils.equals("crashAnalysis", componentName)) {
                    builder.addComponent(ApmCrashAnalysisComponent.class);
                } else if (TextUtils.equals("performance", componentName)) {
                    builder.addComponent(ApmPerformanceComponent.class);
                } else if (TextUtils.equals("remoteLog", componentName)) {
                    builder.addComponent(ApmRemoteLogComponent.class);
                } else if (TextUtils.equals("customEvent", componentName)) {
                    builder.addComponent(ApmCustomEventComponent.class);
                }
            }
        }
        // preStart receives the finished options, and only then is start called.
        Apm.preStart(builder.build());
        Apm.start();
    }

    @Override
    public void setUserNick(String userNick) {
        Apm.setUserNick(userNick);
    }

    @Override
    public void setUserId(String userId) {
        Apm.setUserId(userId);
    }

    @Override
    public void setCustomProperty(GeneratedApmPlatformApi.CustomKeyValueMessage keyValueMessage) {
        // Entries whose value is null are dropped rather than passed to setCustomKey.
        if (keyValueMessage.getValue() != null) {
            Apm.setCustomKey(keyValueMessage.getKey(), keyValueMessage.getValue());
        }
    }

    @Override
    public void setCustomProperties(List<GeneratedApmPlatformApi.CustomKeyValueMessage> messageList) {
        // Each entry goes through setCustomProperty, so the null-value rule applies per entry.
        // Entries are applied in list order, so a later entry with the same key is passed after an
        // earlier one.
        for (GeneratedApmPlatformApi.CustomKeyValueMessage message : messageList) {
            setCustomProperty(message);
        }
    }
}
