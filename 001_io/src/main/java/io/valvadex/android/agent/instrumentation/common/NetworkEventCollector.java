/*
 * Defines the single callback through which one network request's outcome, timing, screen and
 * trace id are reported.
 */
package io.valvadex.android.agent.instrumentation.common;

/**
 * Interface for collecting network events
 */
public interface NetworkEventCollector {
  void addNetworkEvent(String url, String method, int statusCode,
                       long startTime, long duration, String screenName,
                       String traceId, boolean isError,
              String errorMessage);
}
