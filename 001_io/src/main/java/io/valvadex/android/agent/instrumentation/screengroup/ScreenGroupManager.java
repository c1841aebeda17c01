package io.valvadex.android.agent.instrumentation.screengroup;

import android.os.Handler;
import android.os.HandlerThread;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanBuilder;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.core.IdGenerator;
import io.valvadex.android.agent.instrumentation.common.GlobalRMtidProvider;
import io.valvadex.android.agent.instrumentation.common.NetworkEventCollector;
import io.valvadex.android.agent.instrumentation.common.NetworkEventCollectorProvider;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Groups the tasks of a screen (activity, fragment, webview, browser agent) under one
 * "screen-group" span and closes it once the last task has ended.
 */
public final class ScreenGroupManager implements ScreenGroupListener, NetworkEventCollector {
    
    private static final WLogger logger = WLoggerFactory.getLogger("ScreenGroupManager");
    /**
     * Volatile so that the unlocked first check in getInstance never sees a reference to a partly
     * constructed manager; the double-checked locking depends on it.
     */
    private static volatile ScreenGroupManager instance;
    
    // Calls made before initialize() are queued here
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final Random random = new Random();
    
    /**
     * Assigned by initialize before the pending queue is drained; every path that builds a span
     * (createScreenGroup, SpanTaskInfo built from a tracer, the browser agent group) runs inside a
     * runWhenReady body, so it sees the tracer by the time it executes.
     */
    private Tracer tracer;
    // Set once initialize has drained the queue; until then new calls queue behind older ones.
    private volatile boolean drained;
    private SpanProcessor spanProcessor;
    
    // Screen group state
    private String currentGroupName;
    /**
     * Kept with currentGroupName from createScreenGroup until closeScreenGroup hands both to the
     * observer and sets them to null; the browser agent path that opens a group without
     * createScreenGroup leaves both untouched.
     */
    private String currentFirstTask;
    /**
     * Active tasks keyed by cleaned task id. Entries are added only while holding closeLock, so
     * the timer's empty check and its close happen with no registration in between; removal in
     * endTask takes no lock, and the timer rechecks emptiness under the lock before closing.
     */
    private final ConcurrentHashMap<String, TaskInfo> activeTasks = new ConcurrentHashMap<>();
    /**
     * The open screen-group span; non-null means a group is open. It is set by createScreenGroup
     * or the browser agent path and cleared only in closeScreenGroup, which can run on the timer
     * thread, so readers outside the locks copy it to a local before use.
     */
    private Span parentSpan;
    /**
     * Wall-clock time of group creation. At close it is the start used when the group span has no
     * events; otherwise the earliest event start replaces it.
     */
    private long startTs;
    /**
     * Counts tasks of the current group built as SpanTaskInfo or BrowserAgentTaskInfo; chain tasks
     * are not counted. Reset to 0 when a group is created or closed, and reported as total_tasks
     * and to the observer.
     */
    private int taskCount;

    
    private ScreenGroupManager() {
        // private constructor
    }
    
    /**
     * Double-checked locking on the class monitor, which is also the monitor startTask holds while
     * deciding whether a task is the first; the lock is taken only while instance is still null.
     */
    public static ScreenGroupManager getInstance() {
        if (instance == null) {
            synchronized (ScreenGroupManager.class) {
                if (instance == null) {
                    instance = new ScreenGroupManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * @return SpanId of the active ScreenGroup, or null
     */
    public String getCurrentScreenGroupSpanId() {
        // Read once: the close timer may clear parentSpan between a check and a use.
        Span group = parentSpan;
        if (group != null) {
            return group.getSpanId();
        }
        return null;
    }
    
    /**
     * @return TraceId of the active ScreenGroup, or null
     */
    public String getCurrentScreenGroupTraceId() {
        Span group = parentSpan;
        if (group != null) {
            return group.getTraceId();
        }
        return null;
    }
    
    // Delayed close timer, run on its own HandlerThread
    private HandlerThread handlerThread;
    /**
     * Runs the delayed close on the ScreenGroupTimer looper created by initialize;
     * scheduleDelayedClose rebuilds it from the HandlerThread, or from the main looper, when it is
     * found null.
     */
    private Handler backgroundHandler;
    /**
     * The close currently posted; non-null means a close is pending. removeCallbacks matches it by
     * reference, so it must be the same object that was posted for cancelDelayedClose and shutdown
     * to remove it.
     */
    private Runnable delayedCloseRunnable;
    /**
     * Static, so it applies to the single manager. 0 makes the end of the last task close the
     * group synchronously; it is read again in cancelDelayedClose, so the remaining-time check
     * uses the value at the time of cancelling, not of scheduling.
     */
    private static int closeDelaySeconds = 0;
    /**
     * When true, endTask adds no group event for a task whose span name is exactly Paused, Stopped
     * or Destroyed; the task is still removed and can still trigger the close.
     */
    private static boolean excludeLifecycleEvents = true;
    /**
     * These three flags gate, in addNetworkEvent, the copy to the group span, the copies to open
     * task spans and the hand-off to the observer; each is read when the queued body runs.
     */
    private static boolean networkEventToScreenGroup = true;
    private static boolean networkEventToActivitySpan = true;
    private static boolean networkEventToUserScreenGroup = true;
    /**
     * Guards scheduling, cancelling and firing of the delayed close, plus every activeTasks.put,
     * so a task registration and the timer's check-then-close cannot interleave.
     */
    private final Object closeLock = new Object();
    /**
     * Volatile because startBrowserAgentTask reads it without closeLock. Set when a close is
     * posted, cleared by cancelDelayedClose and after the timer closes the group.
     */
    private volatile boolean isClosingScheduled = false;
    /**
     * Wall-clock time of the last post; 0 when nothing is pending. cancelDelayedClose subtracts it
     * from now to find how much of the delay is left.
     */
    private long closeScheduledTimestamp = 0;
    /**
     * Window before a pending close fires in which cancelDelayedClose refuses to cancel. With a 3
     * second delay, a new task 2500 ms after the post leaves 500 ms, which is within 1000 ms, so
     * the close stays posted.
     */
    private static final long GRACE_PERIOD_MS = 1000;
    
    // Lifecycle event names
    private static final Set<String> LIFECYCLE_EVENT_NAMES = new HashSet<>(Arrays.asList(
        "Paused",
        "Stopped",
        "Destroyed"
    ));
    
    private volatile boolean isScreenLoading = false;
    
    static {
        logger.error("\ud83d\udea8\ud83d\udea8\ud83d\udea8 NEW SCREENGROUP CODE VERSION 2025-08-26 LOADED - DELAYED CLOSE IMPLEMENTATION \ud83d\udea8\ud83d\udea8\ud83d\udea8");
    }
    
    /**
     * True while any task is registered or a group span is open, besides the isScreenLoading flag
     * itself.
     */
    public boolean isScreenLoading() {
        return isScreenLoading || !activeTasks.isEmpty() || parentSpan != null;
    }
    
    /**
     * Input such as -5 becomes 0, which turns every later close into an immediate one; a close
     * already posted keeps the delay it was posted with on the handler.
     */
    public static void setCloseDelaySeconds(int seconds) {
        // Negative values are clamped to 0
        closeDelaySeconds = Math.max(0, seconds);
        logger.info("\ud83d\udd50 ScreenGroup \uc9c0\uc5f0 \uc885\ub8cc \uc2dc\uac04 \uc124\uc815: " + closeDelaySeconds + "\ucd08");
    }
    
    public static void setExcludeLifecycleEvents(boolean exclude) {
        excludeLifecycleEvents = exclude;
        logger.info("\ud83d\udd27 Lifecycle \uc774\ubca4\ud2b8 \uc81c\uc678 \uc124\uc815: " + exclude);
    }
    
    public static void setNetworkEventToScreenGroup(boolean enabled) {
        networkEventToScreenGroup = enabled;
        logger.info("\ud83d\udd27 Network event to screen-group: " + enabled);
    }
    
    public static void setNetworkEventToActivitySpan(boolean enabled) {
        networkEventToActivitySpan = enabled;
        logger.info("\ud83d\udd27 Network event to activity span: " + enabled);
    }
    
    public static void setNetworkEventToUserScreenGroup(boolean enabled) {
        networkEventToUserScreenGroup = enabled;
        logger.info("\ud83d\udd27 Network event to user-screen-group: " + enabled);
    }
    
    // ===== User-Screen-Group fields =====
    private volatile ScreenGroupObserver activeObserver;
    /**
     * Replaced on every setObserver call, where the one-argument overload passes null, kept by
     * removeObserver and cleared only by forceClose; createScreenGroup copies it into the new
     * group's r_mcaller.
     */
    private String userScreenGroupTraceId; // UserScreenGroup traceId for r_mcaller
    /**
     * Passed as null by both shorter overloads. While set, each new group from createScreenGroup
     * reuses it as its r_mtid instead of generating one, so consecutive groups share it until
     * forceClose clears it.
     */
    private String parentRMtid; // Parent R-MTID for Web -> UserScreenGroup correlation
    /**
     * Set when a group is created, adopted from parentRMtid by a late setObserver, or generated in
     * startTask if an open group lacks one; each of these also pushes it to GlobalRMtidProvider,
     * while the reset to null at close does not.
     */
    private String screenGroupRMtid; // R-MTID for ScreenGroup (shared across all tasks)
    private static final String SCREEN_GROUP_KEY = "screen-group";
    private static final String PARENT_ID_KEY = "r_mcaller";
    
    /**
     * Delegates with nulls, so it also clears any trace id and parent r_mtid stored by an earlier
     * setObserver call.
     */
    public void setObserver(ScreenGroupObserver observer) {
        setObserver(observer, null, null);
    }
    
    public void setObserver(ScreenGroupObserver observer, String userScreenGroupTraceId) {
        setObserver(observer, userScreenGroupTraceId, null);
    }
    
    /**
     * Stores all three values even when observer is null. When a group is already open, it binds
     * them late: r_mcaller on the group span is overwritten by a non-null trace id, and
     * parentRMtid becomes the group's r_mtid only if the group has none yet.
     */
    public void setObserver(ScreenGroupObserver observer, String userScreenGroupTraceId, String parentRMtid) {
        this.activeObserver = observer;
        this.userScreenGroupTraceId = userScreenGroupTraceId;
        this.parentRMtid = parentRMtid;
        logger.error("\ud83d\udc41\ufe0f Observer registered: " + 
                    (observer != null ? observer.getClass().getSimpleName() : "null") + 
                    " (userScreenGroupTraceId: " + userScreenGroupTraceId + 
                    ", parentRMtid: " + parentRMtid + ")");
        
        // If a ScreenGroup already exists, bind r_mcaller and r_mtid late
        if (this.parentSpan != null) {
            // A null trace id leaves whatever r_mcaller the open group already carries.
            if (userScreenGroupTraceId != null) {
                this.parentSpan.setAttribute("r_mcaller", userScreenGroupTraceId);
                logger.error("\ud83d\udd17 ScreenGroup r_mcaller set (late binding): " + userScreenGroupTraceId);
            }
            
            // Only when the ScreenGroup has no r_mtid yet
            if (parentRMtid != null && this.screenGroupRMtid == null) {
                // Adopted and published together so network interceptors and the group span agree
                // on one r_mtid.
                this.screenGroupRMtid = parentRMtid;
                GlobalRMtidProvider.setCurrentRMtid(this.screenGroupRMtid);
                this.parentSpan.setAttribute("r_mtid", screenGroupRMtid);
                logger.error("\ud83d\udd17 ScreenGroup r_mtid set from parent: " + screenGroupRMtid);
            }
        }
    }
    
    /**
     * Removes the observer but keeps userScreenGroupTraceId.
     */
    public void removeObserver() {
        logger.info("\ud83d\udc41\ufe0f Observer removed (keeping userScreenGroupTraceId)");
        // With no observer, closes notify nobody and addNetworkEvent skips its third target;
        // parentRMtid is kept too, so later groups still reuse it.
        this.activeObserver = null;
        // userScreenGroupTraceId is kept so later activities still get r_mcaller
    }
    
    /**
     * Closes the ScreenGroup immediately and clears the observer and UserScreenGroup info.
     */
    public void forceClose() {
        // Runs directly on the caller's thread, not through runWhenReady, and calls
        // closeScreenGroup without closeLock and without cancelling a posted close; a posted close
        // that fires while no group is open only logs and skips.
        logger.warning("\ud83d\udd34 FORCE CLOSE called - closing ScreenGroup immediately");
        logger.warning("\ud83d\udd34 Force close called from external (UserScreenGroupManager)");
        
        if (parentSpan != null) {
            logger.warning("\ud83d\udd34 ScreenGroup exists - closing immediately");
            closeScreenGroup();
        } else {
            logger.warning("\u26a0\ufe0f No ScreenGroup to close (parentSpan is null)");
        }
        
        // The next activity gets an independent traceId
        this.activeObserver = null;
        // These are cleared only after closeScreenGroup because the close notifies activeObserver;
        // nulling the observer first would drop that notification.
        this.userScreenGroupTraceId = null;
        this.parentRMtid = null;
        
        logger.warning("\ud83d\udd34 UserScreenGroup info cleared - future Activities will have independent traceId");
    }
    
    public boolean hasObserver() {
        return activeObserver != null;
    }
    
    /**
     * The tracer and timer thread must exist before the queue is replayed, since replayed calls
     * create spans and may schedule closes; drained becomes true only at the end of this method.
     */
    public void initialize(Tracer tracer) {
        this.tracer = tracer;
        // Starts the ScreenGroupTimer thread whose looper backs backgroundHandler, the handler
        // that scheduleDelayedClose posts delayed closes to.
        handlerThread = new HandlerThread("ScreenGroupTimer");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        logger.info("\ud83e\uddf5 HandlerThread \ucd08\uae30\ud654 \uc644\ub8cc: " + handlerThread.getName());
        
        // From here on, network events reported through the provider reach addNetworkEvent, which
        // queues them until the drain below.
        NetworkEventCollectorProvider.setCollector(this);
        logger.info("\u2705 NetworkEventCollector \ub4f1\ub85d \uc644\ub8cc");
        
        // Register with ScreenLoadingSpan via reflection, if it is present
        try {
            // Looked up by name, so there is no compile-time reference to that class;
            // registerListener must be static, since it is invoked with a null receiver. Any
            // failure, including the class being absent, is logged and initialization continues.
            Class<?> listenerUtilClass = Class.forName("io.valvadex.android.agent.instrumentation.activity.ScreenLoadingSpan");
            Method registerMethod = listenerUtilClass.getDeclaredMethod("registerListener", 
                ScreenGroupListener.class);
            registerMethod.invoke(null, this);
            logger.info("\u2705 ScreenLoadingSpan \ub9ac\uc2a4\ub108\ub85c \uc790\ub3d9 \ub4f1\ub85d \uc644\ub8cc");
        } catch (Exception e) {
            logger.warning("ScreenLoadingSpan \ub9ac\uc2a4\ub108 \ub4f1\ub85d \uc2e4\ud328 (\ud558\uc704 \ud638\ud658\uc131 \uc720\uc9c0): " + e.getMessage());
        }

        // Queued calls run in the order they were made, on the thread that calls initialize, after
        // the collector and listener are registered. Calls made meanwhile queue behind them.
        synchronized (pending) {
            Runnable task;
            while ((task = pending.poll()) != null) {
                task.run();
            }
            // Set while still holding the lock: a caller that found drained false blocks on this
            // monitor, rechecks drained, and runs its work directly instead of adding it to a
            // queue nobody drains again.
            drained = true;
        }
    }

    public void setSpanProcessor(SpanProcessor spanProcessor) {
        this.spanProcessor = spanProcessor;
    }
    
    // ===== Private Helper Methods =====
    
    /**
     * Runs now if initialized, otherwise queues until initialize().
     */
    private void runWhenReady(Runnable r) {
        // The drained queue is the only readiness signal; setSpanProcessor has no effect on it. A
        // queued call that makes another (endGroup's endTask) runs it inline on the draining
        // thread, which holds the lock, as it would once the queue is drained.
        if (!drained && !Thread.holdsLock(pending)) {
            // Double check under the lock: drained can turn true between the unlocked test and
            // acquiring the monitor.
            synchronized (pending) {
                if (!drained) {
                    // A queued body runs later on the thread that calls initialize, not on the
                    // caller's thread, so nothing in these bodies may rely on the calling thread.
                    pending.add(r);
                    return;
                }
            }
        }
        // Runs synchronously on the current thread; once drained, concurrent public calls execute
        // their bodies concurrently rather than on one serial thread, which is why shared state is
        // guarded by closeLock, the class monitor or local copies.
        r.run();
    }
    
    /**
     * Opens a group named from groupId without registering a task, so nothing schedules its close
     * here; it stays open until a later task ends as the last one, or endGroup, forceClose or
     * shutdown closes it.
     */
    public void startGroup(String groupId) {
        logger.warning("\ud83c\udfc1 [START_GROUP] \uba85\uc2dc\uc801 Group \uc0dd\uc131 \uc694\uccad: " + groupId);
        logger.warning("\ud83c\udfc1 [START_GROUP] \ud604\uc7ac \uc0c1\ud0dc - activeTasks: " + activeTasks.size() + ", parentSpan: " + (parentSpan != null ? "\uc874\uc7ac" : "null"));
        runWhenReady(() -> {
            createScreenGroup(groupId);
            logger.info("\ud83d\udce6 Explicit ScreenGroup created (deprecated): " + groupId);
            logger.warning("\ud83c\udfc1 [START_GROUP] \uc644\ub8cc: " + groupId);
        });
    }
    
    /**
     * Creates the screen-group span, named after the first task.
     */
    private void createScreenGroup(String firstTaskName) {
        logger.warning("\ud83c\udfaf [CREATE_GROUP] ScreenGroup \uc0dd\uc131 \uc2dc\ub3c4: " + firstTaskName);
        logger.warning("\ud83c\udfaf [CREATE_GROUP] parentSpan \uc0c1\ud0dc: " + (parentSpan != null ? "\uc774\ubbf8 \uc874\uc7ac - \uc2a4\ud0b5" : "null - \uc0dd\uc131 \uc9c4\ud589"));
        
        // An open group is kept as it is, with its name, first task and r_mtid unchanged.
        if (parentSpan != null) {
            logger.debug("ScreenGroup already exists, skipping creation");
            logger.warning("\ud83c\udfaf [CREATE_GROUP] \uc2a4\ud0b5\ub428: \uc774\ubbf8 \uc874\uc7ac");
            return;
        }
        
        // e.g. HomeScreen -> HomeScreenGroup
        String groupName = extractScreenName(firstTaskName) + "Group";
        currentGroupName = groupName;
        currentFirstTask = firstTaskName;
        
        // name, screen_name and activity_name all carry the derived group name; component_type
        // screen_group marks the container span.
        SpanBuilder builder = tracer.spanBuilder("screen-group")
                .setAttribute("name", groupName)
                .setAttribute("screen_name", groupName)
                .setAttribute("activity_name", groupName)
                .setAttribute("first_task", firstTaskName)
                .setAttribute("start_time", startTs)
                .setAttribute("component_type", "screen_group")
                .setAttribute("start_type", "normal");
        
        if (userScreenGroupTraceId != null) {
            builder.setAttribute("r_mcaller", userScreenGroupTraceId);
            logger.error("\ud83d\udd17 ScreenGroup r_mcaller set (to UserScreenGroup traceId): " + userScreenGroupTraceId);
        } else {
            logger.error("\u26a0\ufe0f ScreenGroup r_mcaller NOT set - no UserScreenGroup observer");
        }
        
        // The span is started before its r_mtid is chosen, so r_mtid and screen_group are set on
        // the live span below rather than on the builder.
        this.parentSpan = builder.startSpan();
        
        // Reuse the parent's r_mtid if given, otherwise generate one
        if (parentRMtid != null) {
            // parentRMtid survives closes, so while it is set every group created here reuses the
            // same r_mtid; only a null parentRMtid yields a fresh id per group.
            this.screenGroupRMtid = parentRMtid;
            logger.error("\ud83d\udd17 Using parent r_mtid: " + screenGroupRMtid);
        } else {
            this.screenGroupRMtid = IdGenerator.generateId();
            logger.error("\ud83c\udd95 Generated new r_mtid: " + screenGroupRMtid);
        }
        
        // Make it available to the network interceptors
        GlobalRMtidProvider.setCurrentRMtid(screenGroupRMtid);
        
        // taskCount starts at 0 here; the startTask that created the group increments it
        // afterwards when it registers its task, unless that task is a chain task.
        this.startTs = System.currentTimeMillis();
        this.taskCount = 0;
        
        parentSpan.setAttribute("r_mtid", screenGroupRMtid);
        parentSpan.setAttribute("screen_group", groupName);
        
        logger.info("\u2705 ScreenGroup span created: " + groupName + " (r_mtid: " + screenGroupRMtid + ")");
        logger.info("\u2705 ScreenGroup container span created for: " + firstTaskName);
    }
    
    
    /**
     * Starts a task with a span supplied by the caller (or a new span when null).
     */
    public void startTask(String screenName, Span span, String taskId) {
        startTask(screenName, span, taskId, null); // No rMtidCarrier
    }
    
    /**
     * The id is cleaned on the caller's thread with the same cleanTaskId that endTask and
     * addEventToActiveTask use, so start, event and end requests for one task resolve to the same
     * key.
     */
    public void startTask(String screenName, Span span, String taskId, String rMtidCarrier) {
        final String cleanedTaskId = cleanTaskId(taskId);
        
        logger.warning("\ud83d\ude80 [START_TASK] \uc694\uccad: " + screenName + " (taskId: " + cleanedTaskId + ")");
        logger.warning("\ud83d\ude80 [START_TASK] \uc6d0\ubcf8 taskId: '" + taskId + "' \u2192 \uc815\ub9ac\ub41c taskId: '" + cleanedTaskId + "'");
        logger.warning("\ud83d\ude80 [START_TASK] \ud604\uc7ac \uc0c1\ud0dc - activeTasks: " + activeTasks.size() + ", parentSpan: " + (parentSpan != null ? "\uc874\uc7ac" : "null") + ", span: " + (span != null ? "\uc81c\uacf5\ub428" : "null"));
        
        logger.info("\ud83d\udd04 Task starting: " + screenName + " (taskId: " + cleanedTaskId + ")");
        runWhenReady(() -> {
            // A new task cancels a pending close
            cancelDelayedClose();
            
            // Holding the class monitor makes the first-task decision and group creation one step
            // for concurrent startTask calls. shouldUseIdOnly reduces to parentSpan != null, since
            // isFirstTask already requires parentSpan to be null.
            synchronized (ScreenGroupManager.class) {
                // A task registered while no group exists, such as a deferred chain task, makes
                // isFirstTask false with parentSpan still null; the else branch then runs anyway,
                // so a later MainActivity start creates the group at that point.
                boolean isFirstTask = activeTasks.isEmpty() && parentSpan == null;
                logger.warning("\ud83d\ude80 [START_TASK] \ubd84\uc11d - Tasks empty: " + activeTasks.isEmpty() + ", parentSpan null: " + (parentSpan == null) + ", isFirstTask: " + isFirstTask);
                logger.info("\ud83d\udcca Task check - Tasks empty: " + activeTasks.isEmpty() + ", parentSpan null: " + (parentSpan == null) + ", isFirstTask: " + isFirstTask);
                
                boolean shouldUseIdOnly = !isFirstTask && parentSpan != null;
                
                if (shouldUseIdOnly) {
                    // Existing group: only make sure an r_mtid exists
                    if (screenGroupRMtid == null) {
                        // An open group without an r_mtid gets a generated one, published for
                        // network interceptors.
                        screenGroupRMtid = IdGenerator.generateId();
                        GlobalRMtidProvider.setCurrentRMtid(screenGroupRMtid);
                        logger.info("\ud83c\udd94 r_mtid only generated: " + screenGroupRMtid);
                    }
                } else {
                    // Group creation is deferred for chain tasks, named with a capital "Chain" as below
                    boolean isFirstChainTask = screenName.contains("Chain");
                    // The test is case-sensitive: a name such as WebChainTask defers creation, a
                    // name containing only lowercase chain does not. A task deferred this way
                    // starts with no group and, since no group is open, a null r_mtid.
                    if (!isFirstChainTask) {
                        createScreenGroup(screenName);
                        logger.info("\ud83c\udfaf ScreenGroup auto-created for: " + screenName);
                    } else {
                        logger.info("\u23ed\ufe0f Deferring ScreenGroup creation for Chain task: " + screenName);
                    }
                }
            }
            
            TaskInfo taskInfo;
            // For a task whose span is only created by startTask, r_mcaller is set once it exists.
            String newSpanRMcaller = null;
            
            // Chain tasks are recognised either by cleaned id or by name. An id such as
            // activity-fragment-1 cleans to activity-fragment1 and still matches; such a task
            // becomes a ChainTaskInfo even if its name created the group above, and it is not
            // counted in taskCount.
            boolean isChainTask = cleanedTaskId.contains("activity-fragment") || 
                                  cleanedTaskId.contains("fragment-webview") ||
                                  screenName.contains("Chain");
            
            if (isChainTask) {
                // Carries the group's current r_mtid, which is null when this chain task deferred
                // group creation.
                taskInfo = new ChainTaskInfo(cleanedTaskId, screenName, screenGroupRMtid);
                logger.info("\ud83d\udd17 Creating ChainTask: " + screenName);
            } else {
                // A caller-supplied span gets r_mcaller set directly, before startTask, because
                // the span already exists.
                if (span != null) {
                    // Externally created span; SpanTaskInfo prevents a duplicate end()
                    taskInfo = new SpanTaskInfo(cleanedTaskId, screenName, screenGroupRMtid, span);
                    taskCount++;
                    logger.info("\u2705 Creating SpanTask with provided span (no duplicate end): " + cleanedTaskId);
                    logger.info("\ud83d\udcca Activity/Fragment span managed with SpanTaskInfo - external end() prevented");
                    
                    // r_mcaller: ScreenGroup traceId, else UserScreenGroup traceId
                    String rMcaller = null;
                    // r_mcaller prefers the open group's trace id and falls back to the user
                    // screen group trace id; with neither, the span gets no r_mcaller.
                    if (parentSpan != null) {
                        rMcaller = parentSpan.getTraceId();
                        logger.error("\ud83d\udd17 ChildSpan r_mcaller = ScreenGroup.traceId: " + rMcaller);
                    } else if (userScreenGroupTraceId != null) {
                        rMcaller = userScreenGroupTraceId;
                        logger.error("\ud83d\udd17 ChildSpan r_mcaller = UserScreenGroup.traceId: " + rMcaller);
                    } else {
                        logger.error("\u26a0\ufe0f ChildSpan r_mcaller NOT set - no parent");
                    }
                    
                    if (rMcaller != null) {
                        span.setAttribute("r_mcaller", rMcaller);
                    }
                } else {
                    // No span supplied: create a new one
                    taskInfo = new SpanTaskInfo(cleanedTaskId, screenName, screenGroupRMtid, tracer);
                    taskCount++;
                    logger.info("\u2705 Creating SpanTask with new span: " + cleanedTaskId);
                    
                    String rMcaller = null;
                    
                    if (parentSpan != null) {
                        rMcaller = parentSpan.getTraceId();
                        logger.error("\ud83d\udd17 NewSpan r_mcaller = ScreenGroup.traceId: " + rMcaller);
                    } else if (userScreenGroupTraceId != null) {
                        rMcaller = userScreenGroupTraceId;
                        logger.error("\ud83d\udd17 NewSpan r_mcaller = UserScreenGroup.traceId: " + rMcaller);
                    } else {
                        logger.error("\u26a0\ufe0f NewSpan r_mcaller NOT set - no parent");
                    }
                    
                    newSpanRMcaller = rMcaller;
                }
            }
            
            taskInfo.startTask();
            // The cast holds because newSpanRMcaller is assigned only in the branch that built a
            // SpanTaskInfo from the tracer; the null check covers a span that startTask did not
            // create.
            if (newSpanRMcaller != null && ((SpanTaskInfo) taskInfo).getSpan() != null) {
                ((SpanTaskInfo) taskInfo).getSpan().setAttribute("r_mcaller", newSpanRMcaller);
            }
            // Under closeLock, which a close holds from its empty check to its clear, so a close
            // never drops a task registered meanwhile.
            synchronized (closeLock) {
                // A second start with the same cleaned id replaces the earlier entry in the map;
                // the replaced TaskInfo is not ended by this method.
                activeTasks.put(cleanedTaskId, taskInfo);
            }
            
            logger.warning("\ud83d\udd0d [TASK_REGISTER] Task \ub4f1\ub85d: " + cleanedTaskId + " \u2192 Map size: " + activeTasks.size());
            logger.warning("\ud83d\udd0d [TASK_REGISTER] Current activeTasks keys: " + activeTasks.keySet());
            
            
            // The Created event is added only when a group is open at this point, so a deferred
            // chain task adds none, and shouldAddEventToParent lets each TaskInfo type opt out.
            if (parentSpan != null && taskInfo.shouldAddEventToParent()) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("task_id", cleanedTaskId);
                attributes.put("screen_name", screenName);
                attributes.put("activity_name", screenName);
                attributes.put("component_type", getComponentType(screenName));
                attributes.put("start_time", System.currentTimeMillis());
                parentSpan.addEvent("Created", attributes);
            }
            
            logger.info("\u2705 Task started: " + screenName + " (Active tasks: " + activeTasks.size() + ")");
            logger.info("\u2705 Task started: " + screenName + " (Active tasks: " + activeTasks.size() + ")");
        });
    }
    
    /**
     * Starts a browser agent task; creates a webview-initiated ScreenGroup if none exists.
     */
    public void startBrowserAgentTask(String screenName, String taskId) {
        // The whole body, including id cleaning, is queued. A browser agent task reuses an open
        // group and cancels its pending close first; inside the grace period the cancel is
        // refused, but if the timer fires after this task is registered it finds the map not empty
        // and skips the close.
        runWhenReady(() -> {
            String cleanedTaskId = cleanTaskId(taskId);
            
            // Reuse the ScreenGroup if its close is still pending
            if (parentSpan != null && isClosingScheduled) {
                cancelDelayedClose();
                logger.info("\ud83d\udd04 [BROWSER_AGENT] Cancelled scheduled close - adding to existing ScreenGroup");
            }
            
            if (parentSpan == null) {
                logger.warning("\u26a0\ufe0f No ScreenGroup exists - Creating for BrowserAgent");
                logger.warning("\ud83c\udfaf [BROWSER_AGENT] No ScreenGroup exists - creating for BrowserAgent: " + screenName);
                
                // Builds the group span directly instead of through createScreenGroup: it always
                // generates a new r_mtid, ignoring parentRMtid, sets no name or r_mcaller
                // attributes, and leaves currentGroupName and currentFirstTask as they are for the
                // observer at close.
                taskCount = 0;
                screenGroupRMtid = IdGenerator.generateId();
                GlobalRMtidProvider.setCurrentRMtid(screenGroupRMtid);
                startTs = System.currentTimeMillis();
                
                parentSpan = tracer.spanBuilder("screen-group")
                    .setAttribute("screen_type", "webview_initiated")
                    .setAttribute("r_mtid", screenGroupRMtid)
                    .setAttribute("start_time", startTs)
                    .setAttribute("first_task", "browserAgent")
                    .setAttribute("first_task_id", cleanedTaskId)
                    .startSpan();
                
                logger.info("\ud83c\udfaf ScreenGroup created by BrowserAgent: " + screenGroupRMtid);
                logger.info("\u2705 [BROWSER_AGENT] ScreenGroup created with r_mtid: " + screenGroupRMtid);
            }
            
            TaskInfo taskInfo = new BrowserAgentTaskInfo(cleanedTaskId, screenName, screenGroupRMtid);
            
            taskInfo.startTask();
            synchronized (closeLock) {
                activeTasks.put(cleanedTaskId, taskInfo);
            }
            
            // Every browser agent task counts toward taskCount, including the one that created the
            // group, which reset the count to 0 above.
            taskCount++;
            
            logger.info("\ud83c\udf10 BrowserAgent task registered: " + cleanedTaskId + " (task #" + taskCount + ")");
            logger.info("\ud83d\udcca [BROWSER_AGENT] Task added to ScreenGroup (task #" + taskCount + "): " + cleanedTaskId);
        });
    }
    
    /**
     * Ends a task; the ScreenGroup close is scheduled when the last task ends.
     */
    public void endTask(String taskId) {
        // Cleaned on the caller's thread with the same rules as startTask so both resolve to one
        // key; the removal is queued like the start, so before initialize an end replays after its
        // earlier start.
        final String cleanedTaskId = cleanTaskId(taskId);
        
        logger.warning("\ud83d\udd1a [END_TASK] \uc694\uccad: " + cleanedTaskId);
        logger.warning("\ud83d\udd1a [END_TASK] \uc6d0\ubcf8 taskId: '" + taskId + "' \u2192 \uc815\ub9ac\ub41c taskId: '" + cleanedTaskId + "'");
        logger.warning("\ud83d\udd1a [END_TASK] \ud604\uc7ac \uc0c1\ud0dc - activeTasks: " + activeTasks.size() + ", parentSpan: " + (parentSpan != null ? "\uc874\uc7ac" : "null"));
        
        // Log part of the caller's stack
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder stackTrace = new StringBuilder();
        // Logs at most four frames, indices 2 through 5, fewer when the stack is shorter; this is
        // logging only.
        for (int i = 2; i < Math.min(6, stack.length); i++) {
            StackTraceElement element = stack[i];
            stackTrace.append("\n    ").append(element.getClassName()).append(".")
                     .append(element.getMethodName()).append("(")
                     .append(element.getFileName()).append(":")
                     .append(element.getLineNumber()).append(")");
        }
        logger.warning("\ud83d\udd1a [END_TASK] \ud638\ucd9c \uc2a4\ud0dd \ucd94\uc801 for taskId: " + cleanedTaskId + stackTrace.toString());
        
        logger.info("\ud83d\udd1a Task ending: " + cleanedTaskId);
        
        // Queued through runWhenReady so it runs after the matching start
        runWhenReady(() -> {
            logger.warning("\ud83d\udd0d [TASK_REMOVE] Searching task: " + cleanedTaskId);
            logger.warning("\ud83d\udd0d [TASK_REMOVE] Current activeTasks keys: " + activeTasks.keySet());
            logger.warning("\ud83d\udd0d [TASK_REMOVE] Map size before remove: " + activeTasks.size());
                
            // remove returns null for an id never started, already ended, or dropped by a close.
            // Even then an empty map with an open group schedules the close, so for example a
            // group opened by startGroup with no tasks is closed by any end request.
            TaskInfo taskInfo = activeTasks.remove(cleanedTaskId);
            if (taskInfo == null) {
                logger.warning("\ud83d\udd1a [END_TASK] Task \uc5c6\uc74c (Race Condition): " + cleanedTaskId);
                logger.warning("\u26a0\ufe0f Task not found for endTask (likely race condition): " + cleanedTaskId);
                logger.warning("\u26a0\ufe0f Task not found (race condition): " + cleanedTaskId);
                logger.info("\ud83d\udcca Current active tasks after race condition: " + activeTasks.size());
                
                if (activeTasks.isEmpty() && parentSpan != null) {
                    logger.warning("\ud83d\udd04 Scheduling delayed close due to race condition recovery");
                    scheduleDelayedClose();
                }
                return;
            }
            
            logger.warning("\ud83d\udd1a [END_TASK] Task \ubc1c\uacac \ubc0f \uc885\ub8cc: " + cleanedTaskId + ", \ub0a8\uc740 tasks: " + activeTasks.size());
            
            // The task is ended before the event is built, so a SpanTaskInfo can report its actual
            // end time below.
            taskInfo.endTask();
                
            if (parentSpan != null && taskInfo.shouldAddEventToParent()) {
                    long taskStartTime = taskInfo.getStartTime();
                    long taskEndTime = System.currentTimeMillis();
                    
                    // SpanTaskInfo knows its actual end time
                    if (taskInfo instanceof SpanTaskInfo) {
                        taskEndTime = ((SpanTaskInfo) taskInfo).getEndTime();
                    }
                    
                    // Other task types use the current time as end. With start 1000 and end 1450
                    // the event gets duration 450 and timestamp 1000, and closeScreenGroup later
                    // reads its end as 1000 + 450 = 1450.
                    long duration = taskEndTime - taskStartTime;
                    
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put("task_id", cleanedTaskId);
                    attributes.put("screen_name", taskInfo.getScreenName());
                    attributes.put("component_type", getComponentType(taskInfo.getScreenName()));
                    attributes.put("duration", duration);
                    attributes.put("start_time", taskStartTime);
                    attributes.put("end_time", taskEndTime);
                    
                    // The task's trace id becomes both trace_id and r_mcaller of the group event,
                    // linking the event back to the task's trace.
                    String taskTraceId = taskInfo.getTraceId();
                    if (taskTraceId != null) {
                        attributes.put("trace_id", taskTraceId);
                        attributes.put("r_mcaller", taskTraceId);
                    }
                    
                    // extractScreenName shortens dotted activity and fragment names, so
                    // com.example.MainActivity produces an event named MainActivity.
                    String eventName = extractScreenName(taskInfo.getScreenName());
                    logger.info("\ud83d\udcdd Task Event: " + eventName + " (duration: " + duration + "ms)");
                    
                    // Only SpanTaskInfo tasks have a span name to compare for the lifecycle
                    // exclusion below, and that match is exact and case-sensitive; other task
                    // types always add their event.
                    String taskSpanName = null;
                    if (taskInfo instanceof SpanTaskInfo) {
                        Span taskSpan = ((SpanTaskInfo) taskInfo).getSpan();
                        if (taskSpan != null) {
                            taskSpanName = taskSpan.getName();
                        }
                    }
                    
                    // Lifecycle events (Paused, Stopped, Destroyed) are skipped when configured
                    if (excludeLifecycleEvents && taskSpanName != null && LIFECYCLE_EVENT_NAMES.contains(taskSpanName)) {
                        logger.debug("Lifecycle event excluded: " + taskSpanName);
                    } else {
                        // The event is stamped at the task's start with its duration, the pair
                        // closeScreenGroup uses to stretch the group span.
                        long eventTimestamp = taskInfo.getStartTime();
                        logger.info("\ud83d\udcdd Event timestamp set to span start_time: " + eventTimestamp);
                        parentSpan.addEvent(eventName, eventTimestamp, duration, attributes);
                    }
                }
            
                logger.info("\u2705 Task ended: " + taskInfo.getScreenName() + " (Active tasks: " + activeTasks.size() + ")");
                
                // Checked after the removal without closeLock; if a task starts before the close
                // fires, startTask cancels the pending close, and the timer's recheck under
                // closeLock skips the close while any task is registered.
                if (activeTasks.isEmpty() && parentSpan != null) {
                    logger.warning("\ud83d\udd1a [END_TASK] \ub9c8\uc9c0\ub9c9 Task - ScreenGroup \uc9c0\uc5f0 \uc885\ub8cc \uc2a4\ucf00\uc904\ub9c1 \uc2dc\uc791");
                    
                    scheduleDelayedClose();
                    
                    logger.info("\u23f3 Scheduled delayed close on last task: " + taskInfo.getScreenName());
                    logger.warning("\ud83d\udd1a [END_TASK] ScreenGroup \uc9c0\uc5f0 \uc885\ub8cc \uc2a4\ucf00\uc904\ub9c1 \uc644\ub8cc");
                } else {
                    logger.warning("\ud83d\udd1a [END_TASK] \uc544\uc9c1 \ub0a8\uc740 tasks: " + activeTasks.size() + ", parentSpan: " + (parentSpan != null ? "\uc874\uc7ac" : "null"));
                }
        });
    }
    
    
    /**
     * Schedules the ScreenGroup close on the HandlerThread, or closes at once when the delay is 0.
     */
    private void scheduleDelayedClose() {
        // Runs under closeLock; Java monitors are reentrant, so the nested cancelDelayedClose
        // takes the same lock without blocking. Cancelling first replaces any earlier pending
        // close, unless that one is inside its grace period.
        synchronized (closeLock) {
            cancelDelayedClose();
            
            // With delay 0 the group closes synchronously on the calling thread, still holding
            // closeLock, and no timer is posted.
            if (closeDelaySeconds == 0) {
                logger.info("\u26a1 ScreenGroup \uc989\uc2dc \uc885\ub8cc (\uc9c0\uc5f0 \uc2dc\uac04: 0\ucd08)");
                logger.info("\u26a1 Immediate close (delay disabled)");
                closeScreenGroup();
                return;
            }
            
            // Recovery when no handler exists: reuse the HandlerThread's looper if that thread is
            // alive, else post to the main looper so the close still runs.
            if (backgroundHandler == null) {
                logger.warning("\ud83d\udd27 [HANDLER] Handler is null! This should not happen after initialize()");
                if (handlerThread != null && handlerThread.isAlive()) {
                    backgroundHandler = new Handler(handlerThread.getLooper());
                    logger.warning("\ud83d\udd27 [HANDLER] Emergency Handler created with HandlerThread looper");
                } else {
                    // Last resort: main looper
                    logger.error("\ud83d\udd27 [HANDLER] HandlerThread is not available! Using main looper as fallback");
                    backgroundHandler = new Handler(android.os.Looper.getMainLooper());
                }
            } else {
                logger.warning("\ud83d\udd27 [HANDLER] Using existing Handler (HandlerThread-based)");
            }
            
            // Flag and timestamp are set before posting, so the timer and cancelDelayedClose see a
            // consistent pending state under closeLock.
            isClosingScheduled = true;
            closeScheduledTimestamp = System.currentTimeMillis();
            delayedCloseRunnable = new Runnable() {
                @Override
                public void run() {
                    logger.error("");
                    logger.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    logger.error("\ud83d\udd14 TIMER FIRED!");
                    logger.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    logger.error("Thread: " + Thread.currentThread().getName());
                    logger.error("Time elapsed: " + (System.currentTimeMillis() - closeScheduledTimestamp) + "ms");
                    
                    // The recheck runs under closeLock: it closes only if no task is registered, a
                    // group is still open and the close was not cancelled, so a task registered or
                    // a cancel made in the meantime wins.
                    synchronized (closeLock) {
                        boolean isEmpty = activeTasks.isEmpty();
                        boolean hasParent = parentSpan != null;
                        boolean isScheduled = isClosingScheduled;
                        int activeTaskCount = activeTasks.size();
                        
                        logger.error("");
                        logger.error("\ud83d\udcca CONDITION CHECK:");
                        logger.error("  1. activeTasks.isEmpty() = " + isEmpty + " (size: " + activeTaskCount + ")");
                        logger.error("  2. parentSpan != null    = " + hasParent);
                        logger.error("  3. isClosingScheduled    = " + isScheduled);
                        logger.error("");
                        
                        if (!isEmpty) {
                            logger.error("\u274c CONDITION 1 FAILED: activeTasks NOT empty!");
                            logger.error("   Active tasks: " + activeTasks.keySet());
                        }
                        if (!hasParent) {
                            logger.error("\u274c CONDITION 2 FAILED: parentSpan is NULL!");
                        }
                        if (!isScheduled) {
                            logger.error("\u274c CONDITION 3 FAILED: isClosingScheduled is FALSE!");
                        }
                        
                        if (isEmpty && hasParent && isScheduled) {
                            logger.error("\u2705 ALL CONDITIONS MET - CALLING closeScreenGroup()");
                            logger.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            logger.info("\u23f0 Executing delayed close after " + closeDelaySeconds + " seconds");
                            closeScreenGroup();
                            // Cleared only after a close; when the conditions fail the flag is
                            // left as found.
                            isClosingScheduled = false;
                        } else {
                            logger.error("\u274c CONDITIONS NOT MET - SKIPPING CLOSE");
                            logger.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                        }
                    }
                }
            };
            
            logger.warning("\ud83e\uddf5 [THREAD] HandlerThread state:");
            logger.warning("\ud83e\uddf5 [THREAD] - Name: " + handlerThread.getName());
            logger.warning("\ud83e\uddf5 [THREAD] - IsAlive: " + handlerThread.isAlive());  
            logger.warning("\ud83e\uddf5 [THREAD] - State: " + handlerThread.getState());
            logger.warning("\ud83e\uddf5 [THREAD] - Handler looper: " + backgroundHandler.getLooper());
            
            // Immediate post to check that the handler runs
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    logger.warning("\ud83e\uddea [TEST] Immediate test task executed! Thread: " + Thread.currentThread().getName());
                }
            });
            
            // The delay is computed as a long, so 3 seconds gives 3000 ms. Handler.postDelayed
            // returns false when its looper is exiting; that result is only logged.
            boolean scheduled = backgroundHandler.postDelayed(delayedCloseRunnable, closeDelaySeconds * 1000L);
            if (scheduled) {
                logger.warning("\ud83d\udcc5 [SCHEDULE] HandlerThread task scheduled successfully for " + closeDelaySeconds + " seconds");
            } else {
                logger.error("\u274c [SCHEDULE] Failed to schedule HandlerThread task!");
            }
            
            logger.info("\u23f3 ScreenGroup close scheduled in " + closeDelaySeconds + " seconds (HandlerThread)");
            logger.info("\u23f3 ScreenGroup close scheduled in " + closeDelaySeconds + " seconds (HandlerThread)");
        }
    }
    
    /**
     * Cancels a scheduled close, unless it is due within the grace period.
     */
    private void cancelDelayedClose() {
        // Remaining time is the full delay minus the time since posting. With a 5 second delay
        // posted 4200 ms ago, 800 ms remain and the cancel is refused, leaving every pending field
        // as it is; posted 1500 ms ago, 3500 ms remain and the runnable is removed. At or past the
        // deadline, removal is attempted and the fields are reset.
        synchronized (closeLock) {
            if (backgroundHandler != null && delayedCloseRunnable != null) {
                long timeSinceScheduled = System.currentTimeMillis() - closeScheduledTimestamp;
                long remainingTime = (closeDelaySeconds * 1000L) - timeSinceScheduled;
                
                if (remainingTime <= GRACE_PERIOD_MS && remainingTime > 0) {
                    logger.warning("\ud83d\udee1\ufe0f [GRACE_PERIOD] Refusing to cancel - only " + remainingTime + 
                                 "ms remaining (grace period: " + GRACE_PERIOD_MS + "ms)");
                    logger.info("\ud83d\udee1\ufe0f Grace period protection - allowing ScreenGroup export to complete");
                    // Let the pending close run
                    return;
                }
                
                backgroundHandler.removeCallbacks(delayedCloseRunnable);
                logger.info("\u23f9\ufe0f Scheduled close cancelled - new task added (" + timeSinceScheduled + "ms elapsed)");
                logger.info("\u23f9\ufe0f Delayed close cancelled due to new task (elapsed: " + timeSinceScheduled + "ms)");
            }
            // Reached also when nothing was pending, so calling this without a scheduled close
            // just resets the three fields.
            isClosingScheduled = false;
            delayedCloseRunnable = null;
            closeScheduledTimestamp = 0;
        }
    }
    
    /**
     * Ends the screen-group span, notifies the observer and resets the state.
     */
    private void closeScreenGroup() {
        // Takes no lock of its own. It is called by scheduleDelayedClose, the timer and shutdown
        // while they hold closeLock, and by forceClose and endGroup without it.
        logger.warning("\ud83c\udfc1 [CLOSE_GROUP] ScreenGroup \uc885\ub8cc \uc2dc\uc791");
        logger.warning("\ud83c\udfc1 [CLOSE_GROUP] parentSpan: " + (parentSpan != null ? "\uc874\uc7ac" : "null") + ", taskCount: " + taskCount);
        Span currentParentSpan = parentSpan;
        if (currentParentSpan != null) {
            long finalStartTime = startTs;
            long finalEndTime = System.currentTimeMillis();
            
            // getEvents may return null; both null and an empty list keep startTs and the current
            // time as the span's range.
            List<Span.Event> events = currentParentSpan.getEvents();
            
            logger.error("\ud83d\udcca [CLOSE_GROUP] events count: " + (events != null ? events.size() : "null"));
            
            if (events != null && !events.isEmpty()) {
                // Span time range = earliest event start .. latest event end
                long earliestStartTime = Long.MAX_VALUE;
                // The group span covers the earliest event start to the latest event end: events
                // at 1000 for 200 ms and at 1100 for 500 ms give start 1000 and end 1600, even if
                // the close runs later.
                long latestEndTime = Long.MIN_VALUE;
                
                for (Span.Event event : events) {
                    long eventStart = event.getTimestamp();
                    long eventEnd = eventStart + event.getDuration();
                    if (eventStart < earliestStartTime) {
                        earliestStartTime = eventStart;
                    }
                    if (eventEnd > latestEndTime) {
                        latestEndTime = eventEnd;
                    }
                }
                
                if (earliestStartTime != Long.MAX_VALUE) {
                    finalStartTime = earliestStartTime;
                }
                if (latestEndTime != Long.MIN_VALUE) {
                    finalEndTime = latestEndTime;
                }
                
                logger.error("\u23f1\ufe0f Time adjusted from events: start=" + finalStartTime + ", end=" + finalEndTime + 
                           " (events: " + events.size() + ", original startTs: " + startTs + ")");
            }
            
            currentParentSpan.setAttribute("total_tasks", taskCount);
            currentParentSpan.setAttribute("start_time", finalStartTime);
            currentParentSpan.setAttribute("end_time", finalEndTime);
            
            // The span's own start is moved to the computed start, matching the start_time
            // attribute set just above.
            currentParentSpan.setStartEpochMillis(finalStartTime);
            
            logger.error("\ud83d\udc41\ufe0f [OBSERVER CHECK] activeObserver: " + 
                       (activeObserver != null ? activeObserver.getClass().getSimpleName() : "null"));
            // The observer is told before the span ends, with the group name, computed start and
            // duration, taskCount, first task, r_mtid and the span's ids; an exception it throws
            // is logged and the close continues.
            if (activeObserver != null) {
                long durationMs = finalEndTime - finalStartTime;
                
                String traceId = currentParentSpan.getTraceId();
                String spanId = currentParentSpan.getSpanId();
                logger.error("\ud83d\udc41\ufe0f Notifying observer: " + currentGroupName + 
                          " (duration: " + durationMs + "ms, tasks: " + taskCount + 
                          ", traceId: " + traceId + ", spanId: " + spanId + ")");
                try {
                    activeObserver.onScreenGroupClosed(
                        currentGroupName,
                        finalStartTime,
                        durationMs,
                        taskCount,
                        currentFirstTask,
                        screenGroupRMtid,
                        traceId,
                        spanId
                    );
                    logger.error("\u2705 Observer notified successfully!");
                } catch (Exception e) {
                    logger.error("\u274c Observer notification failed: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                logger.error("\u26a0\ufe0f No observer registered - skipping notification");
            }
            
            // Ended at the computed end time, not at the time of this call.
            currentParentSpan.end(finalEndTime);
            logger.warning("\ud83c\udfc1 [CLOSE_GROUP] parentSpan.end() \ud638\ucd9c \uc644\ub8cc");
            
            logger.info("\ud83c\udfc1 ScreenGroup closed (total tasks: " + taskCount + ")");
            logger.info("\ud83c\udfc1 ScreenGroup closed. Total tasks completed: " + taskCount);
            
            // Reset state
            parentSpan = null;
            // Group state is reset before leftover tasks are ended; userScreenGroupTraceId and
            // parentRMtid are not touched, so the next group inherits the same r_mcaller and, when
            // set, r_mtid. isClosingScheduled is left for the timer to clear.
            screenGroupRMtid = null;
            taskCount = 0;
            currentGroupName = null;
            currentFirstTask = null;
            // Tasks still in activeTasks (a force close or shutdown) are ended here, since no later
            // endTask finds them once the map is cleared.
            for (TaskInfo remainingTask : activeTasks.values()) {
                remainingTask.endTask();
            }
            activeTasks.clear();
            
            logger.warning("\ud83c\udfc1 [CLOSE_GROUP] \uc0c1\ud0dc \ucd08\uae30\ud654 \uc644\ub8cc");
        } else {
            // Tasks ended without a ScreenGroup span
            logger.warning("\ud83c\udfc1 [CLOSE_GROUP] parentSpan \uc5c6\uc74c - \ub9ac\uc18c\uc2a4\ub9cc \uc815\ub9ac");
            logger.info("\ud83c\udfc1 Tasks completed without ScreenGroup span");
            // With no group span there is nothing to end or report; only the group fields and the
            // task map are cleared.
            screenGroupRMtid = null;
            taskCount = 0;
            currentGroupName = null;
            currentFirstTask = null;
            activeTasks.clear();
        }
    }
    
    /**
     * Ends all active tasks and force-closes the ScreenGroup.
     */
    public void endGroup() {
        // The body queues like the others; inside it, each endTask call finds runWhenReady ready
        // and runs inline rather than queuing.
        logger.info("\ud83d\udd1a === ScreenGroup End Requested (deprecated) ===");
        
        runWhenReady(() -> {
            // Iterates a copy because endTask removes entries. The endTask for the last task
            // schedules the close: with delay 0 it closes at once and the check below finds no
            // group; with a delay, closeScreenGroup runs below and a later firing of the timer
            // skips while no group is open.
            Map<String, TaskInfo> tasksCopy = new HashMap<>(activeTasks);
            for (Map.Entry<String, TaskInfo> entry : tasksCopy.entrySet()) {
                endTask(entry.getKey());
            }
            
            if (parentSpan != null) {
                closeScreenGroup();
                logger.info("\u2705 ScreenGroup force-closed (deprecated endGroup)");
            }
        });
    }
    
    @Deprecated
    private void closeIfDone() {
    }

    /**
     * Normalizes a task id: removes "--", turns "web-chain-" into "webchain",
     * and removes a '-' that precedes a digit.
     */
    private String cleanTaskId(String taskId) {
        // A null id stays null; startTask and the concurrent map do not accept null, so callers
        // pass a non-null id. Trace: web-chain-3--x loses -- to give web-chain-3x, the web-chain-
        // rule turns it into webchain3x, and no dash before a digit remains.
        if (taskId == null) {
            return null;
        }
        
        String cleaned = taskId.replaceAll("--", "");
        
        // replace swaps every occurrence, not only the prefix; the second branch handles an id
        // that continues without a dash, such as web-chain2 becoming webchain2.
        if (cleaned.startsWith("web-chain-")) {
            cleaned = cleaned.replace("web-chain-", "webchain");
        } else if (cleaned.startsWith("web-chain")) {
            cleaned = cleaned.replace("web-chain", "webchain");
        }
        
        // The lookahead deletes only the dash and keeps the digit: activity-fragment-12 becomes
        // activity-fragment12.
        cleaned = cleaned.replaceAll("-(?=\\d)", "");  // web-2 -> web2
        
        if (!taskId.equals(cleaned)) {
            logger.info("\ud83d\udd27 TaskId cleaned: " + taskId + " \u2192 " + cleaned);
        }
        
        return cleaned;
    }
    
    /**
     * Detects the component type (webview, browserAgent, fragment, activity, dialog) from a screen name.
     */
    private String getComponentType(String screenName) {
        // Null or empty names count as activity, the same fallback used when nothing matches.
        if (screenName == null || screenName.isEmpty()) {
            return "activity";
        }
        
        String lowerScreenName = screenName.toLowerCase();
        
        // Checks run in order on the lower-cased name and the first match wins: MyWebViewFragment
        // is typed webview, not fragment, and a name containing both fragment and activity is
        // typed fragment.
        if (lowerScreenName.startsWith("http://") || 
            lowerScreenName.startsWith("https://") ||
            lowerScreenName.startsWith("file://") ||
            lowerScreenName.contains("webkit") ||
            lowerScreenName.contains("webview")) {
            return "webview";
        }
        
        if (lowerScreenName.contains("browseragent") ||
            lowerScreenName.contains("webviewclient") ||
            lowerScreenName.contains("chromeclient")) {
            return "browserAgent";
        }
        
        if (lowerScreenName.contains("fragment")) {
            return "fragment";
        }
        
        if (lowerScreenName.contains("activity")) {
            return "activity";
        }
        
        if (lowerScreenName.contains("dialog")) {
            return "dialog";
        }
        
        return "activity";
    }
    
    /**
     * Event name for a task: the last dotted part for activities and fragments, otherwise the name as is.
     */
    private String extractScreenName(String taskScreenName) {
        // Null yields unknown. Activities and fragments keep the text after the last dot, so
        // com.app.HomeActivity gives HomeActivity; every other type returns the name unchanged.
        if (taskScreenName == null) {
            return "unknown";
        }
        
        String componentType = getComponentType(taskScreenName);
        
        switch (componentType) {
            case "activity":
                if (taskScreenName.contains(".")) {
                    String[] parts = taskScreenName.split("\\.");
                    return parts[parts.length - 1];
                }
                return taskScreenName;
                
            case "fragment":
                if (taskScreenName.contains(".")) {
                    String[] parts = taskScreenName.split("\\.");
                    return parts[parts.length - 1];
                }
                return taskScreenName;
                
            case "webview":
                // Full URL is kept
                if (taskScreenName.startsWith("http")) {
                    return taskScreenName;
                }
                return taskScreenName;
                
            case "browserAgent":
            case "dialog":
            default:
                return taskScreenName;
        }
    }
    
    // =====================
    // Public API methods for UserScreenGroupManager
    // =====================
    
    /**
     * @return r_mtid of the current ScreenGroup, or null
     */
    public String getCurrentRMtid() {
        return screenGroupRMtid;
    }
    
    /**
     * @return Span ID of the current ScreenGroup, or null
     */
    public String getCurrentSpanId() {
        Span group = parentSpan;
        return group != null ? group.getSpanId() : null;
    }
    
    /**
     * @deprecated only logs; the ScreenGroup's own r_mtid is used
     */
    @Deprecated
    public void propagateRMtidToAll(String rMtid) {
        // Only logs the given id; no attribute or provider value changes.
        logger.info("\ud83c\udf10 External r_mtid propagation request (deprecated): " + rMtid);
        logger.info("\u2139\ufe0f Using ScreenGroup r_mtid instead: " + screenGroupRMtid);
    }
    
    /**
     * Sets r_mtid on the current span and on all other active tasks.
     */
    private void propagateRMtid(String rMtid, Span currentSpan, String currentTaskId) {
        logger.info("\ud83d\udd17 Starting r_mtid propagation: " + rMtid);
        
        if (currentSpan != null) {
            currentSpan.setAttribute("r_mtid", rMtid);
            logger.info("\u2705 Added r_mtid to current task span: " + currentTaskId);
        }
        
        for (Map.Entry<String, TaskInfo> entry : activeTasks.entrySet()) {
            String taskId = entry.getKey();
            TaskInfo taskInfo = entry.getValue();
            
            if (!taskId.equals(currentTaskId)) {
                taskInfo.setRMtidAttribute(rMtid);
                logger.info("\u2705 Added r_mtid to task: " + taskId);
            }
        }
        
        logger.info("\ud83c\udf89 r_mtid propagation completed for: " + rMtid);
    }

    // ====================================================================================
    // Standard ScreenGroup API Methods for Browser Agent Integration
    // ====================================================================================
    
    /**
     * Adds a Browser Agent event to the ScreenGroup, creating a group if none is active.
     */
    public void addBrowserAgentEvent(String eventName, long timestamp, long duration, Map<String, Object> attributes) {
        // The timestamp argument is the event's end time. The caller's attributes map is copied,
        // not modified, and must not be null since the copy is built from it; the work queues like
        // the other calls.
        logger.info("\ud83c\udf10 Browser Agent event request: " + eventName + " (duration: " + duration + "ms)");
        
        logger.info("\ud83d\udccb Browser Agent event name (for screen-group): '" + eventName + "'");
        logger.info("\ud83c\udf10 Browser Agent event requested - name: " + eventName + ", duration: " + duration);
        
        runWhenReady(() -> {
            boolean created = false;
            if (parentSpan == null) {
                logger.warning("\u26a0\ufe0f No active ScreenGroup, creating temporary group for browserAgent");
                // createScreenGroup names this group browserAgentGroup, because getComponentType
                // types browserAgent as browserAgent and extractScreenName keeps such names whole.
                createScreenGroup("browserAgent");
                created = true;
            }
            
            if (parentSpan != null) {
                Map<String, Object> eventAttributes = new HashMap<>(attributes);
                eventAttributes.put("component_type", "browserAgent");
                eventAttributes.put("duration", duration);
                eventAttributes.put("timestamp_unix_milli", timestamp);
                
                // timestamp is the end time
                eventAttributes.put("start_time", String.valueOf(timestamp - duration));
                // With timestamp 5000 and duration 300 the event gets start_time 4700 and end_time
                // 5000, both stored as strings.
                eventAttributes.put("end_time", String.valueOf(timestamp));
                
                // A caller-supplied r_mtid is kept; the group's is added only when absent.
                if (!eventAttributes.containsKey("r_mtid") && screenGroupRMtid != null) {
                    eventAttributes.put("r_mtid", screenGroupRMtid);
                }
                
                Object browserTraceId = eventAttributes.get("trace_id");
                if (browserTraceId != null) {
                    // Any trace_id value, whatever its type, is copied as a string into r_mcaller.
                    eventAttributes.put("r_mcaller", String.valueOf(browserTraceId));
                }
                
                logger.info("\ud83d\udcdd Adding event to parentSpan with name: '" + eventName + "'");
                parentSpan.addEvent(eventName, eventAttributes);
                // A group made here for the event alone closes as one whose last task ended.
                if (created && activeTasks.isEmpty()) {
                    // Only a group created by this call and still without tasks schedules a close;
                    // an event added to a group that was already open schedules nothing.
                    scheduleDelayedClose();
                }
                logger.info("\u2705 Browser Agent event added: " + eventName + " " +
                    "(component_type: browserAgent, duration: " + duration + "ms)");
                    
                logger.info("\u2705 Browser Agent event added to ScreenGroup with name: " + eventName);
            } else {
                logger.error("\u274c Failed to add Browser Agent event: parentSpan is null");
                logger.error("\u274c Failed to add Browser Agent event: no active ScreenGroup");
            }
        });
    }
    
    // ====================================================================================
    // NetworkEventCollector Implementation
    // ====================================================================================
    
    /**
     * Adds a network event to the screen-group, to open activity spans and to the
     * user-screen-group observer, each controlled by its flag.
     * 
     * @param url full URL
     * @param method HTTP method
     * @param statusCode HTTP status code
     * @param startTime request start time
     * @param duration request duration
     * @param screenName screen name
     * @param traceId Trace ID
     * @param isError whether the request failed
     * @param errorMessage error message
     */
    @Override
    public void addNetworkEvent(String url, String method, int statusCode,
                               long startTime, long duration, String screenName,
                               String traceId, boolean isError, String errorMessage) {
        // The body queues like the other calls. One attribute map is built, a copy of it goes to
        // each span, and the observer receives the original map.
        runWhenReady(() -> {
            // Read once: the close timer may clear parentSpan while this runs.
            Span group = parentSpan;
            logger.info("\ud83c\udf10 addNetworkEvent called: " + method + " " + url + 
                " (parentSpan=" + (parentSpan != null) + 
                ", activeTasks=" + activeTasks.size() + 
                ", observer=" + (activeObserver != null) + ")");
            
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("component_type", "network");
            attrs.put("http_method", method);
            attrs.put("full_url", url);
            attrs.put("status_code", statusCode);
            attrs.put("start_time", startTime);
            // end_time is derived: start 2000 with duration 350 gives 2350.
            attrs.put("end_time", startTime + duration);
            attrs.put("duration", duration);
            
            if (traceId != null) {
                attrs.put("trace_id", traceId);
                // The caller's trace id fills trace_id, task_id and, below, r_mcaller.
                attrs.put("task_id", traceId);
            }
            if (screenName != null) {
                attrs.put("screen_name", screenName);
            }
            // error is always present, as the string true or false.
            attrs.put("error", String.valueOf(isError));
            if (isError && errorMessage != null) {
                attrs.put("error_message", errorMessage);
            }
            
            // r_mtid is the group's value when the body runs, and is left out while no group
            // r_mtid exists.
            if (screenGroupRMtid != null) {
                attrs.put("r_mtid", screenGroupRMtid);
            }
            if (traceId != null) {
                attrs.put("r_mcaller", traceId);
            }
            
            // TARGET 1: screen-group
            if (networkEventToScreenGroup && group != null) {
                // Added with the request's own start and duration, so closeScreenGroup counts
                // network requests when stretching the group span.
                group.addEvent(url, startTime, duration, new HashMap<>(attrs));
                logger.info("\ud83c\udf10 [TARGET1] Network event added to screen-group: " + method + " " + url);
            }
            
            // TARGET 2: open activity spans
            if (networkEventToActivitySpan && screenName != null) {
                // A non-null screenName enables this target, but it is not compared with task
                // names: the event goes to every registered SpanTaskInfo whose span has no end
                // time yet, judged by getEndEpochMillis returning 0.
                for (TaskInfo taskInfo : activeTasks.values()) {
                    if (taskInfo instanceof SpanTaskInfo) {
                        SpanTaskInfo spanTask = (SpanTaskInfo) taskInfo;
                        Span taskSpan = spanTask.getSpan();
                        if (taskSpan != null && taskSpan.getEndEpochMillis() == 0) {
                            taskSpan.addEvent(url, startTime, duration, new HashMap<>(attrs));
                            logger.info("\ud83c\udf10 [TARGET2] Network event added to activity span: " + spanTask.getScreenName());
                        }
                    }
                }
            }
            
            // TARGET 3: user-screen-group observer
            if (networkEventToUserScreenGroup && activeObserver != null) {
                // Sent only while an observer is registered; removeObserver and forceClose stop
                // this target.
                activeObserver.onNetworkEvent(url, startTime, duration, attrs);
                logger.info("\ud83c\udf10 [TARGET3] Network event sent to user-screen-group observer");
            }
        });
    }

    /**
     * Adds a named event to the span of an active task.
     * @param taskId task ID
     * @param eventId event name
     */
    public void addEventToActiveTask(String taskId, String eventId) {
        // Cleaned with the same rules as startTask, and queued so that, before initialize, the
        // event replays after the task's start.
        String cleanedTaskId = cleanTaskId(taskId);
        
        logger.warning("\ud83d\udd0d [ADD_EVENT] Request: task=" + cleanedTaskId + ", event=" + eventId);
        logger.warning("\ud83d\udd0d [ADD_EVENT] Current activeTasks: " + activeTasks.keySet());
        logger.info("\ud83d\udcdd Adding event '" + eventId + "' to task: " + cleanedTaskId);
        
        runWhenReady(() -> {
            logger.warning("\ud83d\udd0d [ADD_EVENT] runWhenReady executed for: " + cleanedTaskId);
            TaskInfo taskInfo = activeTasks.get(cleanedTaskId);
            if (taskInfo == null) {
                logger.error("\u274c [ADD_EVENT] Task not found: " + cleanedTaskId);
                logger.error("\u274c [ADD_EVENT] Available tasks: " + activeTasks.keySet());
                logger.warning("\u26a0\ufe0f Cannot add event: Task not found: " + cleanedTaskId);
                return;
            }
            
            logger.warning("\ud83d\udd0d [ADD_EVENT] Task found: " + taskInfo.getClass().getSimpleName());
            
            // Only SpanTaskInfo tasks carry a span; events for chain and browser agent tasks are
            // logged and dropped.
            if (taskInfo instanceof SpanTaskInfo) {
                SpanTaskInfo spanTaskInfo = (SpanTaskInfo) taskInfo;
                logger.warning("\ud83d\udd0d [ADD_EVENT] SpanTaskInfo confirmed");
                
                if (spanTaskInfo.getSpan() != null) {
                    logger.warning("\ud83d\udd0d [ADD_EVENT] Span exists, adding event: " + eventId);
                    // The event is named by eventId and added to the task's own span, not to the
                    // group span.
                    spanTaskInfo.getSpan().addEvent(eventId);
                    logger.warning("\u2705 [ADD_EVENT] Event added successfully: " + eventId + " to " + cleanedTaskId);
                    logger.info("\u2705 Event '" + eventId + "' added to span task: " + cleanedTaskId);
                } else {
                    logger.error("\u274c [ADD_EVENT] Span is null for task: " + cleanedTaskId);
                    logger.warning("\u26a0\ufe0f Cannot add event: Span is null for task: " + cleanedTaskId);
                }
            } else {
                logger.warning("\u26a0\ufe0f [ADD_EVENT] Task is not SpanTask: " + taskInfo.getClass().getSimpleName());
                logger.info("\u26a0\ufe0f Task is not a SpanTask, event not added: " + cleanedTaskId);
            }
        });
    }

    /**
     * Cancels a pending close and closes the active ScreenGroup.
     */
    public void shutdown() {
        // Holds closeLock throughout. cancelDelayedClose refuses inside the grace period and then
        // keeps delayedCloseRunnable, so the callback is removed a second time below whatever time
        // remains.
        synchronized (closeLock) {
            cancelDelayedClose();
            
            // Remove callbacks; the HandlerThread itself is kept
            if (backgroundHandler != null && delayedCloseRunnable != null) {
                backgroundHandler.removeCallbacks(delayedCloseRunnable);
                delayedCloseRunnable = null;
                logger.info("\ud83e\uddf9 HandlerThread callbacks removed");
            }
            
            // Closes an open group immediately, still under closeLock; the timer thread keeps
            // running and drained, the observer and user screen group fields stay as they are, so
            // the manager keeps accepting tasks.
            if (parentSpan != null) {
                closeScreenGroup();
            }
            
            logger.info("\ud83e\uddf9 ScreenGroupManager shutdown completed");
        }
    }

    /**
     * Callback for the listener registration done in initialize; the span id serves as the task id
     * and is cleaned by startTask like any other.
     */
    @Override
    public void onTaskStarted(String screenName, Span span, String spanId) {
        logger.info("\ud83d\udce5 [Listener] onTaskStarted: " + screenName);
        startTask(screenName, span, spanId);
    }
    
    /**
     * The same span id as in onTaskStarted passes through the same cleaning in endTask, so it
     * removes the task that callback registered.
     */
    @Override
    public void onTaskEnded(String spanId) {
        logger.info("\ud83d\udce4 [Listener] onTaskEnded: " + spanId);
        endTask(spanId);
    }
}
