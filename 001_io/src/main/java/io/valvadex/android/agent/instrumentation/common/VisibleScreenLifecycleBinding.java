/*
 * Relays activity creation, resume and pause to a VisibleScreenService and ignores the other
 * lifecycle callbacks. VisibleScreenService chooses this binding on API level 29 and above. Its
 * forwarding matches the pre-29 binding line for line, so a change to what one forwards belongs in
 * both.
 */
package io.valvadex.android.agent.instrumentation.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards activity lifecycle callbacks to VisibleScreenService on API level 29 and above.
 */
public class VisibleScreenLifecycleBinding
  implements Application.ActivityLifecycleCallbacks {
  private final VisibleScreenService service;
  public VisibleScreenLifecycleBinding(VisibleScreenService service) {
    this.service = service;
  }

  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    service.onActivityCreated(activity);
  }

  public void onActivityStarted(Activity activity) {}

  public void onActivityResumed(Activity activity) {
    service.activityResumed(activity);
  }

  public void onActivityPaused(Activity activity) {
    service.activityPaused(activity);
  }

  public void onActivityStopped(Activity activity) {}
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
  public void onActivityDestroyed(Activity activity) {}
}
