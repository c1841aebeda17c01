/*
 * Turns Activity lifecycle callbacks into screen-group flows, each held by a
 * UserScreenGroupManager. All state is static: the host calls initialize with a tracer, may set
 * the flow mode and the start and end Activity sets, then forwards resume, pause and destroy
 * callbacks. Each resume records the Activity in a weak-reference map and starts a task named
 * after its simple class name. The mode decides which manager gets that task: ACTIVITY mode keeps
 * one manager per full class name, while SESSION and CONFIGURED modes share one current manager
 * guarded by managerLock. A flow ends when its manager is closed, on destroy or on reset.
 */
package io.valvadex.android.agent.instrumentation.screengroup;

import android.app.Activity;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity 생명주기에 따른 ScreenGroup flow 관리.
 *
 * flowMode에 따라 동작:
 * - ACTIVITY: Activity 단위 flow (resume 시 태스크 시작, destroy 시 종료)
 * - SESSION: 앱 세션 단위 flow (활성 Activity가 모두 destroy되면 종료)
 * - CONFIGURED: 설정된 시작/끝 Activity 기준 flow
 */
public final class ScreenGroupTracker {

    private static final WLogger logger = WLoggerFactory.getLogger("ScreenGroupTracker");

    // Flow Mode 설정
    public enum FlowMode {
        ACTIVITY,    // 각 Activity가 독립적인 flow
        SESSION,     // 앱 세션 전체가 하나의 flow
        CONFIGURED   // 설정된 시작/끝 Activity 기준
    }

    // 현재 flow mode
    private static volatile FlowMode flowMode = FlowMode.ACTIVITY;

    // Idle timeout (ms)
    private static volatile int idleTimeoutMs = 5 * 60 * 1000;  // 기본 5분

    // CONFIGURED 모드용 시작/끝 Activity 설정
    private static final Set<String> flowStartActivities = new HashSet<>();
    /**
     * Entries may be full or simple class names, because lookups test both forms.
     */
    private static final Set<String> flowEndActivities = new HashSet<>();

    // Tracer
    private static volatile Tracer tracer;

    // SESSION/CONFIGURED 모드용 현재 매니저
    private static volatile UserScreenGroupManager currentManager;
    /**
     * Held for every creation, replacement and close of currentManager and for all of reset;
     * ACTIVITY mode relies on its concurrent map instead.
     */
    private static final Object managerLock = new Object();

    // ACTIVITY 모드용 Activity별 매니저
    private static final ConcurrentHashMap<String, UserScreenGroupManager> activityManagers = new ConcurrentHashMap<>();

    // 활성 Activity 추적
    private static final Map<Integer, WeakReference<Activity>> activeActivities = new ConcurrentHashMap<>();
    private static volatile long lastActivityChangeTime = 0;

    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private ScreenGroupTracker() {}

    /**
     * Tracer 초기화.
     */
    public static void initialize(Tracer t) {
        // Until a non-null tracer is set, onActivityResumed returns early, but pause and destroy
        // callbacks still run their handlers.
        tracer = t;
        logger.info("✅ ScreenGroupTracker initialized with Tracer");
        logger.info("ScreenGroupTracker initialized");
    }

    /**
     * Flow mode 설정.
     */
    public static void setFlowMode(FlowMode mode) {
        flowMode = mode;
        logger.info("🔧 Flow mode set to: " + mode);
        logger.info("Flow mode set to: " + mode);
    }

    /**
     * 문자열로부터 Flow mode 설정. 잘못된 값이면 ACTIVITY 사용.
     */
    public static void setFlowMode(String mode) {
        try {
            // Case-insensitive, so "session" selects SESSION; a null mode throws
            // NullPointerException from toUpperCase, which this catch does not handle.
            flowMode = FlowMode.valueOf(mode.toUpperCase());
            logger.info("🔧 Flow mode set to: " + flowMode);
        } catch (IllegalArgumentException e) {
            logger.warning("⚠️ Invalid flow mode: " + mode + ", using ACTIVITY");
            // Any unknown name, for example "screen", replaces the previous mode with ACTIVITY.
            flowMode = FlowMode.ACTIVITY;
        }
    }

    /**
     * Idle timeout 설정.
     */
    public static void setIdleTimeoutMs(int timeoutMs) {
        // Stored as given, with no range check; reset restores 300000 ms (5 × 60 × 1000).
        idleTimeoutMs = timeoutMs;
        logger.info("🔧 Idle timeout set to: " + timeoutMs + "ms");
    }

    /**
     * CONFIGURED 모드용 시작 Activity 추가.
     */
    public static void addFlowStartActivity(String activityName) {
        // The set ignores duplicates. Only CONFIGURED mode reads it, and once it is non-empty a
        // flow can open only at a listed Activity.
        flowStartActivities.add(activityName);
        logger.info("🔧 Flow start activity added: " + activityName);
    }

    /**
     * CONFIGURED 모드용 종료 Activity 추가.
     */
    public static void addFlowEndActivity(String activityName) {
        flowEndActivities.add(activityName);
        logger.info("🔧 Flow end activity added: " + activityName);
    }

    /**
     * 시작/종료 Activity 설정 지움.
     */
    public static void clearFlowActivities() {
        // With both sets empty, CONFIGURED mode opens a flow at the first resume and never closes
        // it on destroy, since no Activity counts as an end; only reset closes it then.
        flowStartActivities.clear();
        flowEndActivities.clear();
    }

    /**
     * Activity가 resume될 때 호출 (Lifecycle callback).
     * 처리 방식은 flowMode 설정에 따름.
     */
    public static void onActivityResumed(Activity activity, String className) {
        logger.info("📱 onActivityResumed: " + className);

        // A resume before initialize is dropped entirely, so the Activity is not even recorded in
        // activeActivities.
        if (tracer == null) {
            logger.warning("⚠️ Tracer not initialized, skipping");
            return;
        }

        lastActivityChangeTime = System.currentTimeMillis();

        // Keyed by identity hash rather than equals, so one instance resumed twice keeps a single
        // entry; the weak reference lets a collected Activity be swept by getActiveActivityCount.
        int activityHash = System.identityHashCode(activity);
        activeActivities.put(activityHash, new WeakReference<>(activity));

        // For example, "com.app.MainActivity" gives "MainActivity", which names both tasks and
        // flows.
        String simpleClassName = extractSimpleName(className);

        // The mode is read on each callback, so after a mode change, managers left in
        // activityManagers stay open until reset.
        switch (flowMode) {
            case ACTIVITY:
                handleActivityModeResume(activity, className, simpleClassName);
                break;
            case SESSION:
                handleSessionModeResume(activity, className, simpleClassName);
                break;
            case CONFIGURED:
                handleConfiguredModeResume(activity, className, simpleClassName);
                break;
        }
    }

    /**
     * Activity가 pausing될 때 호출 (Lifecycle callback).
     */
    public static void onActivityPausing(Activity activity, String className) {
        logger.info("📱 onActivityPausing: " + className);

        lastActivityChangeTime = System.currentTimeMillis();

        String simpleClassName = extractSimpleName(className);

        // No pause handler ends or closes anything; each one only logs.
        switch (flowMode) {
            case ACTIVITY:
                handleActivityModePause(activity, className, simpleClassName);
                break;
            case SESSION:
                handleSessionModePause(activity, className, simpleClassName);
                break;
            case CONFIGURED:
                handleConfiguredModePause(activity, className, simpleClassName);
                break;
        }
    }

    /**
     * Activity가 destroy될 때 호출 (Lifecycle callback).
     */
    public static void onActivityDestroyed(Activity activity, String className) {
        logger.info("📱 onActivityDestroyed: " + className);

        int activityHash = System.identityHashCode(activity);
        // Removed before the mode handler runs, so SESSION mode's emptiness test already leaves
        // out this Activity.
        activeActivities.remove(activityHash);

        String simpleClassName = extractSimpleName(className);

        switch (flowMode) {
            case ACTIVITY:
                handleActivityModeDestroy(activity, className, simpleClassName);
                break;
            case SESSION:
                handleSessionModeDestroy(activity, className, simpleClassName);
                break;
            case CONFIGURED:
                handleConfiguredModeDestroy(activity, className, simpleClassName);
                break;
        }
    }

    // ============ ACTIVITY 모드 핸들러 ============

    private static void handleActivityModeResume(Activity activity, String className, String simpleClassName) {
        // One manager per full class name, so two live instances of the same Activity class share
        // a flow, and the first destroy of either one closes it.
        if (!activityManagers.containsKey(className)) {
            String flowName = simpleClassName + "Flow";
            UserScreenGroupManager manager = new UserScreenGroupManager(tracer, flowName);
            activityManagers.put(className, manager);
            logger.info("🆕 Created new flow for Activity: " + flowName);
        }

        UserScreenGroupManager manager = activityManagers.get(className);
        if (manager != null) {
            // For example "MainActivity_123456"; two resumes of one class within the same
            // millisecond produce the same id.
            String taskId = simpleClassName + "_" + System.currentTimeMillis();
            manager.startTask(simpleClassName, taskId);
            logger.info("▶️ Started task: " + taskId);
        }
    }

    private static void handleActivityModePause(Activity activity, String className, String simpleClassName) {
        UserScreenGroupManager manager = activityManagers.get(className);
        if (manager != null) {
            logger.info("⏸️ Activity pausing: " + simpleClassName);
        }
    }

    private static void handleActivityModeDestroy(Activity activity, String className, String simpleClassName) {
        // Removing and closing together means a later resume of this class creates a fresh
        // "<Simple>Flow" manager.
        UserScreenGroupManager manager = activityManagers.remove(className);
        if (manager != null) {
            manager.close();
            logger.info("🏁 Closed flow for Activity: " + simpleClassName);
        }
    }

    // ============ SESSION 모드 핸들러 ============

    private static void handleSessionModeResume(Activity activity, String className, String simpleClassName) {
        synchronized (managerLock) {
            if (currentManager == null) {
                // Created on the first resume after startup, after a session close or after reset;
                // every session flow has the fixed name "SessionFlow".
                currentManager = new UserScreenGroupManager(tracer, "SessionFlow");
                logger.info("🆕 Created session flow");
            }

            String taskId = simpleClassName + "_" + System.currentTimeMillis();
            currentManager.startTask(simpleClassName, taskId);
            logger.info("▶️ Started session task: " + taskId);
        }
    }

    private static void handleSessionModePause(Activity activity, String className, String simpleClassName) {
        logger.info("⏸️ Session task pausing: " + simpleClassName);
    }

    private static void handleSessionModeDestroy(Activity activity, String className, String simpleClassName) {
        // destroy 후 활성 Activity가 남아있지 않으면 session flow 종료
        if (activeActivities.isEmpty()) {
            synchronized (managerLock) {
                if (currentManager != null) {
                    currentManager.close();
                    currentManager = null;
                    logger.info("🏁 Closed session flow");
                }
            }
        }
    }

    // ============ CONFIGURED 모드 핸들러 ============

    private static void handleConfiguredModeResume(Activity activity, String className, String simpleClassName) {
        synchronized (managerLock) {
            // A listed start Activity always closes any open flow and opens "<Simple>Flow". With
            // no start Activities configured, the first resume opens a flow. Otherwise a resume
            // with no open flow starts no task. For example, with start set {"LoginActivity"}:
            // resuming Splash adds nothing, resuming LoginActivity opens LoginActivityFlow, and
            // resuming Home then adds a task to it.
            boolean isFlowStart = isFlowStartActivity(className, simpleClassName);

            if (isFlowStart || (currentManager == null && flowStartActivities.isEmpty())) {
                if (currentManager != null) {
                    currentManager.close();
                }
                String flowName = simpleClassName + "Flow";
                currentManager = new UserScreenGroupManager(tracer, flowName);
                logger.info("🆕 Started configured flow at: " + simpleClassName);
            }

            if (currentManager != null) {
                String taskId = simpleClassName + "_" + System.currentTimeMillis();
                currentManager.startTask(simpleClassName, taskId);
                logger.info("▶️ Started configured task: " + taskId);
            }
        }
    }

    private static void handleConfiguredModePause(Activity activity, String className, String simpleClassName) {
        logger.info("⏸️ Configured task pausing: " + simpleClassName);
    }

    private static void handleConfiguredModeDestroy(Activity activity, String className, String simpleClassName) {
        synchronized (managerLock) {
            boolean isFlowEnd = isFlowEndActivity(className, simpleClassName);

            // Closes only when the destroyed Activity is in the end set; destroying any other
            // Activity, even the start one, leaves the flow open.
            if (isFlowEnd && currentManager != null) {
                currentManager.close();
                currentManager = null;
                logger.info("🏁 Closed configured flow at: " + simpleClassName);
            }
        }
    }

    // ============ 유틸리티 메서드 ============

    private static String extractSimpleName(String className) {
        // A null name becomes "Unknown". A name with a trailing dot, such as "com.app.", is
        // returned whole because the dot is its last character. A name without dots is returned
        // unchanged.
        if (className == null) return "Unknown";
        int lastDot = className.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < className.length() - 1) {
            return className.substring(lastDot + 1);
        }
        return className;
    }

    private static boolean isFlowStartActivity(String className, String simpleClassName) {
        // Matches either form, so an entry of "MainActivity" or "com.app.MainActivity" both select
        // com.app.MainActivity.
        return flowStartActivities.contains(className) ||
               flowStartActivities.contains(simpleClassName);
    }

    private static boolean isFlowEndActivity(String className, String simpleClassName) {
        return flowEndActivities.contains(className) ||
               flowEndActivities.contains(simpleClassName);
    }

    /**
     * 현재 활성 Activity 개수 (해제된 reference 정리 후).
     */
    public static int getActiveActivityCount() {
        // Drops entries whose Activity has been garbage-collected before counting, so the result
        // counts only Activities still reachable.
        Iterator<Map.Entry<Integer, WeakReference<Activity>>> it = activeActivities.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().get() == null) {
                it.remove();
            }
        }
        return activeActivities.size();
    }

    /**
     * SESSION/CONFIGURED 모드의 현재 UserScreenGroupManager 반환.
     */
    public static UserScreenGroupManager getCurrentManager() {
        // Unused by ACTIVITY mode, whose managers live in activityManagers; null whenever no
        // session or configured flow is open.
        return currentManager;
    }

    /**
     * 상태 리셋.
     */
    public static void reset() {
        // Closes every open manager before clearing, then restores the defaults: ACTIVITY mode, a
        // 300000 ms idle timeout and empty start and end sets. The tracer is kept, so tracking
        // resumes without a new initialize call.
        synchronized (managerLock) {
            if (currentManager != null) {
                currentManager.close();
                currentManager = null;
            }

            for (UserScreenGroupManager manager : activityManagers.values()) {
                manager.close();
            }
            activityManagers.clear();
            activeActivities.clear();
            flowStartActivities.clear();
            flowEndActivities.clear();
            flowMode = FlowMode.ACTIVITY;
            idleTimeoutMs = 5 * 60 * 1000;
        }

        logger.info("🔄 ScreenGroupTracker reset");
    }
}
