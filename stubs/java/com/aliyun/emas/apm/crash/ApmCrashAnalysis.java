// Stand-in for the Alicloud APM SDK: crash analysis, keeping logs and recorded exceptions.
package com.aliyun.emas.apm.crash;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApmCrashAnalysis {
  private static final ApmCrashAnalysis INSTANCE = new ApmCrashAnalysis();
  private final List<String> logs = new CopyOnWriteArrayList<>();
  private final List<ExceptionModel> exceptions = new CopyOnWriteArrayList<>();

  public static ApmCrashAnalysis getInstance() {
    return INSTANCE;
  }

  public void log(String message) {
    logs.add(message);
  }

  public void recordException(ExceptionModel model) {
    exceptions.add(model);
  }

  public List<String> getLogs() {
    return logs;
  }

  public List<ExceptionModel> getExceptions() {
    return exceptions;
  }
}
