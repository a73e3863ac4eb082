// Stand-in for the Alicloud APM SDK: the process's APM session.
package com.aliyun.emas.apm;

import java.util.UUID;

public final class ApmContext {
  private static final ApmSession SESSION = new ApmSession(UUID.randomUUID().toString());

  private ApmContext() {
  }

  public static ApmSession getApmSession() {
    return SESSION;
  }

  public static final class ApmSession {
    private final String sessionId;

    ApmSession(String sessionId) {
      this.sessionId = sessionId;
    }

    public String getSessionId() {
      return sessionId;
    }
  }
}
