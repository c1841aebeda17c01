/*
 * Holds one process-wide NetworkEventCollector in a volatile static field. getCollector returns
 * null until setCollector has been called, and a later call replaces the earlier collector.
 */
package io.valvadex.android.agent.instrumentation.common;

/**
 * Global provider for NetworkEventCollector
 */
public class NetworkEventCollectorProvider {
  private static volatile NetworkEventCollector collector;

  private NetworkEventCollectorProvider() {
  }

  public static void setCollector(NetworkEventCollector c) {
    collector = c;
  }

  public static NetworkEventCollector getCollector() {
    return collector;
  }
}
