/*
 * Turns a custom event from Dart into two maps, dimensions as strings and metrics as doubles, and
 * records it with ApmCustomEvent.addEvent.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.custom.event.ApmCustomEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomEventPlatformApiImpl implements GeneratedCustomEventPlatformApi.CustomEventPlatformApi {
    @Override
    public void trackEvent(String name, List<GeneratedCustomEventPlatformApi.CustomEventMetricMessage> metrics, List<GeneratedCustomEventPlatformApi.CustomEventDimensionMessage> dimensions) {
        // A null or empty list leaves its map null rather than empty. Duplicate keys overwrite:
        // dimensions (k,a) then (k,b) give {k=b}.
        Map<String, String> dimensionMap = null;
        Map<String, Double> metricMap = null;
        if (dimensions != null && !dimensions.isEmpty()) {
            dimensionMap = new HashMap<>();
            for (GeneratedCustomEventPlatformApi.CustomEventDimensionMessage dimension : dimensions) {
                dimensionMap.put(dimension.getKey(), dimension.getValue());
            }
        }
        if (metrics != null && !metrics.isEmpty()) {
            metricMap = new HashMap<>();
            for (GeneratedCustomEventPlatformApi.CustomEventMetricMessage metric : metrics) {
                metricMap.put(metric.getKey(), metric.getValue());
            }
        }
        ApmCustomEvent.addEvent(name, dimensionMap, metricMap);
    }
}
