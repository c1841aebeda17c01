/*
 * Keeps one process-wide r_mtid string in a volatile static field, so getCurrentRMtid returns the
 * latest value set on any thread. clear resets it to null, and each change is logged at debug
 * level.
 */
package io.valvadex.android.agent.instrumentation.common;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

public class GlobalRMtidProvider {
  private static final WLogger logger = WLoggerFactory.getLogger("GlobalRMtidProvider");
  private static volatile String currentRMtid;
  
  private GlobalRMtidProvider() {
  }
  
  public static void setCurrentRMtid(String rMtid) {
    currentRMtid = rMtid;
    logger.debug("r_mtid set: " + rMtid);
  }
  
  public static String getCurrentRMtid() {
    return currentRMtid;
  }
  
  public static void clear() {
    currentRMtid = null;
    logger.debug("r_mtid cleared");
  }
}
