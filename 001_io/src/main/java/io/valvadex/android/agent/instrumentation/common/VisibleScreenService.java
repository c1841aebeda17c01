/*
 * Tracks activity names from lifecycle callbacks to report which screen is current and which was
 * shown before. create builds one shared instance, and start registers the callbacks chosen for
 * the API level. From then on, created, resumed and paused activities update atomic references
 * that the getters read. Names are simple class names, so two activity classes with the same
 * simple name look alike.
 */
package io.valvadex.android.agent.instrumentation.common;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import java.util.concurrent.atomic.AtomicReference;

/**
 * VisibleScreenService provides a notion of which Activity is visible
 * or was most recently visible.
 */
public class VisibleScreenService implements Startable {
  private final AtomicReference<String> lastResumedActivity = new AtomicReference<>();
  private final AtomicReference<String> lastCreateActivity = new AtomicReference<>();
  private final AtomicReference<String> previouslyLastResumedActivity = new AtomicReference<>();

  private final AtomicReference<String> lastResumedFragment = new AtomicReference<>();
  private final AtomicReference<String> previouslyLastResumedFragment = new AtomicReference<>();

  private final Application application;
  private final Application.ActivityLifecycleCallbacks activityLifecycleTracker;


  public static VisibleScreenService INSTANCE;
  private VisibleScreenService(Application application) {
    this.application = application;
    activityLifecycleTracker = buildActivityTracker();
  }

  /**
   * Only the first call builds the instance; later calls return that same instance even when
   * passed a different application.
   */
  public static VisibleScreenService create(Application application) {
    if (INSTANCE == null) {
      INSTANCE = new VisibleScreenService(application);
    }
    return INSTANCE;
  }

  @Override
  public void start() {
    application.registerActivityLifecycleCallbacks(activityLifecycleTracker);
  }

  private Application.ActivityLifecycleCallbacks buildActivityTracker() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return new Pre29VisibleScreenLifecycleBinding(this);
    } else {
      return new VisibleScreenLifecycleBinding(this);
    }
  }

  /**
   * Get the last visible screen
   */
  public String getPreviouslyVisibleScreen() {
    return previouslyLastResumedActivity.get();
  }

  /**
   * Get what ideally should be the currently visible screen
   */
  public String getCurrentlyVisibleScreen() {
    // Falls back from the resumed activity to the last created one, then to "unknown", so this
    // never returns null.
    String currAct = lastResumedActivity.get();

    if (currAct != null) {
      return currAct;
    }

    currAct = lastCreateActivity.get();
    if (currAct != null) {
      return currAct;
    }

    return "unknown";
  }

  public void onActivityCreated(Activity activity) {
    lastCreateActivity.set(activity.getClass().getSimpleName());
  }

  public void activityResumed(Activity activity) {
    lastResumedActivity.set(activity.getClass().getSimpleName());
  }

  public void activityPaused(Activity activity) {
    previouslyLastResumedActivity.set(activity.getClass().getSimpleName());
    // The current screen is cleared only if it still names the paused activity. If B resumed
    // before A's pause arrived, B stays current and A becomes the previous screen.
    lastResumedActivity.compareAndSet(activity.getClass().getSimpleName(), null);
  }
}
