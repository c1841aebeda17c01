/*
 * Relays activity creation, resume and pause to a VisibleScreenService and ignores start, stop,
 * state saving and destruction. VisibleScreenService picks this binding when the device runs below
 * API level 29. Pause matters as much as resume, because the service clears the current screen on
 * pause.
 */
package io.valvadex.android.agent.instrumentation.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards activity lifecycle callbacks to VisibleScreenService on API levels below 29.
 */
public class Pre29VisibleScreenLifecycleBinding
  implements Application.ActivityLifecycleCallbacks {
  private final VisibleScreenService service;
  public Pre29VisibleScreenLifecycleBinding(VisibleScreenService service) {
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
