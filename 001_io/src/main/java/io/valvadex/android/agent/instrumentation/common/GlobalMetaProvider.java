/*
 * Keeps one process-wide metadata map in a volatile static field, so a map set on one thread is
 * seen by readers on others. The map is held exactly as passed, and clear resets it to null, which
 * getCurrentMeta then returns.
 */
package io.valvadex.android.agent.instrumentation.common;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Map;

public class GlobalMetaProvider {
  private static final WLogger logger = WLoggerFactory.getLogger("GlobalMetaProvider");
  private static volatile Map<String, Object> currentMeta;
  
  private GlobalMetaProvider() {
  }
  
  public static void setCurrentMeta(Map<String, Object> meta) {
    currentMeta = meta;
    logger.debug("Meta set: session_id=" + (meta!=null? meta.get("session_id") : "null"));
  }
  
  public static Map<String, Object> getCurrentMeta() {
    return currentMeta;
  }
  
  public static void clear() {
    currentMeta = null;
    logger.debug("Meta cleared");
  }
}
