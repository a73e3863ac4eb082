// Stand-in for the Alicloud APM SDK: custom events, kept in the order they arrive.
package com.aliyun.emas.apm.custom.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApmCustomEvent {
  private static final List<Event> events = new CopyOnWriteArrayList<>();

  private ApmCustomEvent() {
  }

  public static void addEvent(String name, Map<String, String> dimensions, Map<String, Double> metrics) {
    events.add(new Event(name, dimensions, metrics));
  }

  public static List<Event> getEvents() {
    return events;
  }

  public static final class Event {
    public final String name;
    public final Map<String, String> dimensions;
    public final Map<String, Double> metrics;

    Event(String name, Map<String, String> dimensions, Map<String, Double> metrics) {
      this.name = name;
      this.dimensions = dimensions;
      this.metrics = metrics;
    }
  }
}
