// Stand-in for the Alicloud APM SDK: start options.
package com.aliyun.emas.apm;

import android.app.Application;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ApmOptions {
  private final String appKey;
  private final String appSecret;
  private final String appRsaSecret;
  private final String channel;
  private final String userId;
  private final String userNick;
  private final Application application;
  private final List<Class<?>> components;

  private ApmOptions(Builder builder) {
    appKey = builder.appKey;
    appSecret = builder.appSecret;
    appRsaSecret = builder.appRsaSecret;
    channel = builder.channel;
    userId = builder.userId;
    userNick = builder.userNick;
    application = builder.application;
    components = Collections.unmodifiableList(new ArrayList<>(builder.components));
  }

  public String getAppKey() {
    return appKey;
  }

  public String getAppSecret() {
    return appSecret;
  }

  public String getAppRsaSecret() {
    return appRsaSecret;
  }

  public String getChannel() {
    return channel;
  }

  public String getUserId() {
    return userId;
  }

  public String getUserNick() {
    return userNick;
  }

  public Application getApplication() {
    return application;
  }

  public List<Class<?>> getComponents() {
    return components;
  }

  public static final class Builder {
    private String appKey;
    private String appSecret;
    private String appRsaSecret;
    private String channel;
    private String userId;
    private String userNick;
    private Application application;
    private final List<Class<?>> components = new ArrayList<>();

    public Builder setAppKey(String value) {
      appKey = value;
      return this;
    }

    public Builder setAppSecret(String value) {
      appSecret = value;
      return this;
    }

    public Builder setAppRsaSecret(String value) {
      appRsaSecret = value;
      return this;
    }

    public Builder setChannel(String value) {
      channel = value;
      return this;
    }

    public Builder setUserId(String value) {
      userId = value;
      return this;
    }

    public Builder setUserNick(String value) {
      userNick = value;
      return this;
    }

    public Builder setApplication(Application value) {
      application = value;
      return this;
    }

    public Builder addComponent(Class<?> component) {
      if (!components.contains(component)) components.add(component);
      return this;
    }

    public ApmOptions build() {
      return new ApmOptions(this);
    }
  }
}
