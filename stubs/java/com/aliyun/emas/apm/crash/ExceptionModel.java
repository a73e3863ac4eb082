// Stand-in for the Alicloud APM SDK: one recorded exception.
package com.aliyun.emas.apm.crash;

import java.util.Collections;
import java.util.List;

public final class ExceptionModel {
  public final String name;
  public final String reason;
  public final boolean custom;
  public final boolean quitApp;
  public final boolean urgent;
  public final SourceLanguage sourceLanguage;
  public final List<StackFrame> stackTrace;

  private ExceptionModel(Builder builder) {
    name = builder.name;
    reason = builder.reason;
    custom = builder.custom;
    quitApp = builder.quitApp;
    urgent = builder.urgent;
    sourceLanguage = builder.sourceLanguage;
    stackTrace = builder.stackTrace;
  }

  public static final class Builder {
    private String name;
    private String reason;
    private boolean custom;
    private boolean quitApp;
    private boolean urgent;
    private SourceLanguage sourceLanguage;
    private List<StackFrame> stackTrace = Collections.emptyList();

    public Builder setName(String value) {
      name = value;
      return this;
    }

    public Builder setReason(String value) {
      reason = value;
      return this;
    }

    public Builder setCustom(boolean value) {
      custom = value;
      return this;
    }

    public Builder setQuitApp(boolean value) {
      quitApp = value;
      return this;
    }

    public Builder setUrgent(boolean value) {
      urgent = value;
      return this;
    }

    public Builder setSourceLanguage(SourceLanguage value) {
      sourceLanguage = value;
      return this;
    }

    public Builder setStackTrace(List<StackFrame> value) {
      stackTrace = value;
      return this;
    }

    public ExceptionModel build() {
      return new ExceptionModel(this);
    }
  }
}
