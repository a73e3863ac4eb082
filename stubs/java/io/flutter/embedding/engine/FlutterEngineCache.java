// Stand-in for Flutter's engine: a process-wide map of engines by id.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterEngineCache {
  private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();
  private final Map<String, FlutterEngine> engines = new ConcurrentHashMap<>();

  public static FlutterEngineCache getInstance() {
    return INSTANCE;
  }

  public FlutterEngine get(String engineId) {
    return engines.get(engineId);
  }

  public void put(String engineId, FlutterEngine engine) {
    if (engine == null) engines.remove(engineId);
    else engines.put(engineId, engine);
  }
}
