// Stand-in for Flutter's engine: one decoded method call.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T arguments() {
    return (T) arguments;
  }

  /** A named argument of map arguments; null when absent or when the arguments are no map. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // Non-map arguments: null here, Flutter throws.
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }
}
