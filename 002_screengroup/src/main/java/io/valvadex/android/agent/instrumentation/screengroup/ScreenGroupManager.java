package io.valvadex.android.agent.instrumentation.screengroup;

import android.os.SystemClock;
import android.util.Log;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 단일 책임: ScreenGroup 생명주기 + task 등록/해제 + 그룹 종료 판단
 * SDK 초기화 타이밍과 무관하게 tracer가 아직 없어도 안전하게 호출 가능.
 */
public final class ScreenGroupManager {
    
    // 클래스 로드 시 로그 출력
    static {
        Log.e("ScreenGroupManager", "🚨🚨🚨 NEW SCREENGROUP CODE VERSION 2025-08-07 18:48 LOADED 🚨🚨🚨");
    }
    private static final String SCREEN_GROUP_KEY = "screen-group";

    private static final WLogger logger = WLoggerFactory.getLogger("ScreenGroupManager");

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ScreenGroupManager instance;

    private Tracer tracer;
    // Set once initialize has drained the queue; until then new calls queue behind older ones.
    private volatile boolean drained;
    private SpanProcessor spanProcessor;
    /**
     * Holds calls made before initialize; they are drained in arrival order once a tracer is set.
     */
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final Random random = new Random();
    
    // 그룹 span 존재 (부모 span)
    private Span parentSpan;

// TaskInfo 구조 - Span과 스크린명, r_mtid를 함께 저장
private static class TaskInfo {
    final Span span;
    final String screenName;  // 스크린명 추가
    final String rMtid;       // 태스크별 r_mtid 추가
    
    TaskInfo(Span span, String screenName) {
        this.span = span;
        this.screenName = screenName;
        // Tasks built with this constructor carry no r_mtid.
        this.rMtid = null;
    }
    
    TaskInfo(Span span, String screenName, String rMtid) {
        this.span = span;
        this.screenName = screenName;
        this.rMtid = rMtid;
    }
}

    
    // taskId -> 진행중 TaskInfo (Span, 스크린명, r_mtid 함께 저장)
    private final ConcurrentHashMap<String, TaskInfo> activeTasks = new ConcurrentHashMap<>();
    
    // 그룹 수명 제어
    private long startTs;
    /**
     * Counts task starts since the group was created, repeats included. It is reset to 0 when the
     * group closes.
     */
    private int taskCount;
    
    // r_mtid 관리
    private String screenGroupRMtid;  // 이 ScreenGroup의 r_mtid

    private ScreenGroupManager() {
    }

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

    /** SDK 설치 후 1회 호출: tracer 주입, 이전 대기열 플러시 */
    public void initialize(Tracer tracer) {
        // The tracer is set before draining, and calls arriving meanwhile queue behind the older
        // ones.
        this.tracer = tracer;
        // 이전 대기열 플러시
        synchronized (pending) {
            Runnable action;
            while ((action = pending.poll()) != null) {
                action.run();
            }
            drained = true;
        }
    }

    /**
     * SpanProcessor 설정
     */
    public void setSpanProcessor(SpanProcessor spanProcessor) {
        this.spanProcessor = spanProcessor;
    }

    private void runWhenReady(Runnable action) {
        // Once the queue is drained, the action runs inline on the caller's thread; so does a
        // call that a queued action makes on the draining thread, which holds the lock.
        if (!drained && !Thread.holdsLock(pending)) {
            synchronized (pending) {
                if (!drained) { pending.add(action); return; }
            }
        }
        action.run();
    }

    // -----------------------------
    // ScreenGroup (부모 span) 관리 - 단순화된 로직
    // -----------------------------

    /** 
     * (구버전 호환) 명시적 ScreenGroup 시작 - 더 이상 사용되지 않음
     * Task 시작 시 자동으로 ScreenGroup이 생성됨
     */
    public void startGroup(final String groupName) {
        runWhenReady(() -> {
            createScreenGroup(groupName);
            logger.info("📦 Explicit ScreenGroup created (deprecated): " + groupName);
        });
    }

    /**
     * ScreenGroup 컨테이너 span 생성 (단순 마커 역할)
     */
    private void createScreenGroup(String firstTaskName) {
        // Only one group span is open at a time. Later calls keep the existing group and its
        // r_mtid.
        if (parentSpan != null) {
            logger.debug("ScreenGroup already exists, skipping creation");
            return;
        }
        
        // 그룹명 자동 생성
        String groupName = firstTaskName + "Group";
        
        // ScreenGroup span 생성
        parentSpan = tracer.spanBuilder("ScreenGroup")
            .setAttribute("name", groupName)
            .setAttribute("first_task", firstTaskName)
            .setAttribute("start_time", System.currentTimeMillis())
            .setAttribute("component_type", "screen_group")
            .startSpan();
        
        // ScreenGroup이 생성되면서 고유한 r_mtid 할당
        screenGroupRMtid = String.valueOf(Math.abs(random.nextLong()));
        
        // ScreenGroup 태스크 정보 초기화
        startTs = SystemClock.elapsedRealtime();
        // Every new group gets a fresh random r_mtid and a task count of 0, so no values carry
        // over from a closed group.
        taskCount = 0;
        
        // r_mtid를 ScreenGroup span에 설정
        parentSpan.setAttribute("r_mtid", screenGroupRMtid);
        parentSpan.setAttribute("screen_group", groupName);
        
        android.util.Log.i("ScreenGroupManager", "✅ ScreenGroup span created: " + groupName + " (r_mtid: " + screenGroupRMtid + ")");
        logger.info("✅ ScreenGroup container span created for: " + firstTaskName);
    }

    // -----------------------------
    // 개별 Task 관리 - 단순화된 로직
    // -----------------------------

    /** 태스크 시작 – ScreenGroup 내부의 개별 컴포넌트 */
    public void startTask(String screenName, Span span, String taskId) {
        startTask(screenName, span, taskId, null);
    }
    
    /**
     * taskId must not be null, since ConcurrentHashMap rejects null keys. Ids are normalized
     * first, so "a-1" and "a1" name the same task. Starting an id that is already active replaces
     * its entry, and only the newer span is ended by endTask.
     */
    public void startTask(String screenName, Span span, String taskId, String rMtid) {
        // taskId 정규화 (일관성 보장)
        String normalizedTaskId = cleanTaskId(taskId);
        
        logger.info("🔄 Task starting: " + screenName + " (taskId: " + normalizedTaskId + ")");
        runWhenReady(() -> {
            // The class lock makes checking for a group and creating it one step, so two first
            // tasks racing here open only one group.
            synchronized (ScreenGroupManager.class) {
                // 첫 번째 태스크인 경우 또는 ScreenGroup이 없으면 그룹 자동 생성
                boolean isFirstTask = activeTasks.isEmpty() && parentSpan == null;
                
                android.util.Log.i("ScreenGroupManager", "📊 Task check - Tasks empty: " + activeTasks.isEmpty() + ", parentSpan null: " + (parentSpan == null) + ", isFirstTask: " + isFirstTask);
                
                if (isFirstTask) {
                    createScreenGroup(screenName);
                    android.util.Log.i("ScreenGroupManager", "🎯 ScreenGroup auto-created for first task: " + screenName);
                } else if (screenGroupRMtid == null) {
                    // ScreenGroup span 없이 r_mtid만 생성
                    screenGroupRMtid = String.valueOf(Math.abs(random.nextLong()));
                    // Reached when tasks are active but no group span is open. Those tasks then
                    // share an r_mtid without a container span.
                    android.util.Log.i("ScreenGroupManager", "🆔 r_mtid only generated: " + screenGroupRMtid);
                }
            }
            
            // 태스크 span 준비
            Span taskSpan;
            // A provided span is used as is and is ended by endTask like one created here.
            if (span != null) {
                // 전달된 span 사용
                taskSpan = span;
                logger.info("✅ Using provided span for task: " + normalizedTaskId);
            } else {
                // 새 span 생성
                taskSpan = tracer.spanBuilder(screenName).startSpan();
                logger.info("✅ Created new span for task: " + normalizedTaskId);
            }
            
            // 기본 속성 설정
            taskSpan.setAttribute("task_id", normalizedTaskId);
            taskSpan.setAttribute("screen_name", screenName);
            // Every task span gets the group's current r_mtid, so all tasks of one group share the
            // same value.
            taskSpan.setAttribute("component_type", getComponentType(screenName));
            
            // 부모 ScreenGroup의 r_mtid를 태스크 span에 설정
            taskSpan.setAttribute("r_mtid", screenGroupRMtid);
            
            // 태스크 Span 등록, under the lock that endTask holds while it closes the group, so a
            // close never clears a task registered meanwhile
            synchronized (ScreenGroupManager.class) {
                activeTasks.put(normalizedTaskId, new TaskInfo(taskSpan, screenName, screenGroupRMtid));
                
                // 태스크 카운트 증가
                taskCount++;
            }
            
            // ScreenGroup span에 이벤트 추가 (부모 span이 있으면)
            if (parentSpan != null) {
                // Events are recorded only while a group span is open.
                Map<String, Object> eventAttrs = new HashMap<>();
                eventAttrs.put("task_id", normalizedTaskId);
                eventAttrs.put("screen_name", screenName);
                eventAttrs.put("component_type", getComponentType(screenName));
                parentSpan.addEvent("TaskStarted", eventAttrs);
                
                android.util.Log.i("ScreenGroupManager", "📝 Task added to ScreenGroup: " + screenName);
            }
            
            android.util.Log.i("ScreenGroupManager", "✅ Task started: " + screenName + " (Active tasks: " + activeTasks.size() + ")");
            logger.info("✅ Task started: " + screenName + " (Active tasks: " + activeTasks.size() + ")");
        });
    }

    /** 태스크 종료 */
    public void endTask(String taskId) {
        // taskId 정규화 (일관성 보장)
        String normalizedTaskId = cleanTaskId(taskId);
        
        logger.info("🔚 Task ending: " + normalizedTaskId);
        runWhenReady(() -> {
            // remove is atomic, so a second endTask for the same id only logs a warning. A null id
            // throws because the map rejects null keys.
            TaskInfo taskInfo = activeTasks.remove(normalizedTaskId);
            if (taskInfo == null) {
                logger.warning("⚠️ Task not found for endTask: " + normalizedTaskId);
                android.util.Log.w("ScreenGroupManager", "⚠️ Task not found: " + normalizedTaskId);
                return;
            }
            
            Span taskSpan = taskInfo.span;
            // 태스크 span 종료
            if (taskSpan != null) {
                taskSpan.end();
                logger.info("✅ Span ended for task: " + normalizedTaskId);
            }
            
            // ScreenGroup span에 이벤트 추가
            if (parentSpan != null) {
                Map<String, Object> eventAttrs = new HashMap<>();
                eventAttrs.put("task_id", normalizedTaskId);
                eventAttrs.put("screen_name", taskInfo.screenName);
                eventAttrs.put("component_type", getComponentType(taskInfo.screenName));
                parentSpan.addEvent("TaskEnded", eventAttrs);
                
                android.util.Log.i("ScreenGroupManager", "📝 Task removed from ScreenGroup: " + taskInfo.screenName);
            }
            
            android.util.Log.i("ScreenGroupManager", "✅ Task ended: " + taskInfo.screenName + " (Active tasks: " + activeTasks.size() + ")");

            // 마지막 태스크가 종료되면 ScreenGroup span도 종료
            synchronized (ScreenGroupManager.class) {
                if (activeTasks.isEmpty() && parentSpan != null) {
                    // Only an open group span triggers this close. When tasks ran with an r_mtid
                    // alone, that r_mtid stays set after the last task ends.
                    closeScreenGroup();
                    logger.info("🏁 Auto-closed ScreenGroup on last task: " + taskInfo.screenName);
                }
            }
        });
    }

    /**
     * ScreenGroup span 종료
     */
    private void closeScreenGroup() {
        // Closing ends the group's lifecycle: all state is reset, and the next startTask opens a
        // new group with a new r_mtid.
        if (parentSpan != null) {
            // ScreenGroup 요약 정보 추가
            parentSpan.setAttribute("total_tasks", taskCount);
            parentSpan.setAttribute("end_time", System.currentTimeMillis());
            
            // 완료 이벤트 추가
            Map<String, Object> completeAttrs = new HashMap<>();
            completeAttrs.put("total_tasks", taskCount);
            // Counts tasks still active at close time; this is 0 when reached from the last
            // endTask.
            completeAttrs.put("components", activeTasks.size());
            parentSpan.addEvent("GroupCompleted", completeAttrs);
            
            // ScreenGroup span 종료
            parentSpan.end();
            
            android.util.Log.i("ScreenGroupManager", "🏁 ScreenGroup closed (total tasks: " + taskCount + ")");
            logger.info("🏁 ScreenGroup closed. Total tasks completed: " + taskCount);
            
            // 정리
            parentSpan = null;
            screenGroupRMtid = null;
            taskCount = 0;
            activeTasks.clear();
        } else {
            // span 없이 r_mtid만 있는 경우 - 정리 작업만 수행
            logger.info("🏁 Tasks completed without ScreenGroup span");
            screenGroupRMtid = null;
            taskCount = 0;
            activeTasks.clear();
        }
    }

    /**
     * (구버전 호환) 명시적 ScreenGroup 종료 - 더 이상 사용되지 않음
     * Task가 모두 끝나면 자동으로 ScreenGroup이 종료됨
     */
    public void endGroup() {
        logger.info("🔚 === ScreenGroup End Requested (deprecated) ===");
        runWhenReady(() -> {
            // 모든 활성 태스크 강제 종료
            for (Map.Entry<String, TaskInfo> entry : new HashMap<>(activeTasks).entrySet()) {
                // Iterates over a copy because endTask removes entries. The tracer is set here, so
                // each endTask runs at once, and ending the last task already closes the group.
                endTask(entry.getKey());
            }
            
            // ScreenGroup span이 있으면 종료
            if (parentSpan != null) {
                // Reached when the group span had no active tasks, for example one opened by
                // startGroup.
                closeScreenGroup();
                logger.info("✅ ScreenGroup force-closed (deprecated endGroup)");
            }
        });
    }
    
    /** 
     * @deprecated Task가 모두 끝나면 자동으로 ScreenGroup이 종료됨
     */
    @Deprecated
    private void closeIfDone() {
        // 더 이상 사용되지 않음 - endTask에서 자동 처리
    }

    /**
     * taskId 정규화: --, - 등을 제거하여 일관성 보장
     */
    private String cleanTaskId(String taskId) {
        // Example: "web-chain-12" becomes "webchain12", and "page--a-7" becomes "pagea7".
        // Different raw ids can map to the same key, as "a-1" and "a1" do.
        if (taskId == null) return null;
        
        String cleanedTaskId = taskId;
        
        // -- 제거
        cleanedTaskId = cleanedTaskId.replaceAll("--", "");
        
        // web-chain → webchain 통일
        if (cleanedTaskId.startsWith("web-chain-")) {
            // replace changes every occurrence, not only the prefix. This runs after the "--"
            // removal, so "web--chain-3" becomes "webchain-3" and never reaches here.
            cleanedTaskId = cleanedTaskId.replace("web-chain-", "webchain");
        } else if (cleanedTaskId.startsWith("web-chain")) {
            cleanedTaskId = cleanedTaskId.replace("web-chain", "webchain");
        }
        
        // 숫자 앞의 - 제거
        cleanedTaskId = cleanedTaskId.replaceAll("-(?=\\d)", "");
        
        // 변경이 있었다면 로그
        if (!taskId.equals(cleanedTaskId)) {
            logger.info("🔧 TaskId cleaned: " + taskId + " → " + cleanedTaskId);
        }
        
        return cleanedTaskId;
    }
    
    /**
     * 컴포넌트 타입 추출
     */
    private String getComponentType(String screenName) {
        if (screenName == null) return "unknown";
        
        // Checks run in order, so "WebViewFragment" is "fragment" and "ActivityDialog" is
        // "activity". toLowerCase uses the default locale.
        String lowerName = screenName.toLowerCase();
        if (lowerName.contains("activity")) return "activity";
        if (lowerName.contains("fragment")) return "fragment";
        if (lowerName.contains("webview") || lowerName.contains("http")) return "webview";
        if (lowerName.contains("dialog")) return "dialog";
        return "screen";
    }
    
    /**
     * 현재 ScreenGroup의 r_mtid 반환
     */
    public String getCurrentRMtid() {
        // ScreenGroup span 없이 r_mtid만 있는 경우도 처리
        if (screenGroupRMtid != null) {
            return screenGroupRMtid;
        }
        return null;
    }
    
    /**
     * @deprecated 더 이상 사용되지 않음 - getCurrentRMtid()로 r_mtid를 조회
     */
    @Deprecated
    public void propagateRMtidToAll(String rMtid) {
        logger.info("🌐 External r_mtid propagation request (deprecated): " + rMtid);
        logger.info("ℹ️ Using ScreenGroup r_mtid instead: " + screenGroupRMtid);
    }
    
    /**
     * Span의 attribute로 r_mtid 전파
     */
    private void propagateRMtid(String rMtid, Span currentSpan, String currentTaskId) {
        // Tags every active task span except the one for currentTaskId. With a null currentTaskId,
        // every active span is tagged.
        logger.info("🔗 Starting r_mtid propagation: " + rMtid);
        
        // 1. 현재 Span에 r_mtid 추가
        if (currentSpan != null) {
            currentSpan.setAttribute("r_mtid", rMtid);
            logger.info("✅ Added r_mtid to current task span: " + currentTaskId);
        }
        
        // 2. 모든 활성 Span에 r_mtid 추가 (부모 관계 유지)
        for (Map.Entry<String, TaskInfo> entry : activeTasks.entrySet()) {
            String taskId = entry.getKey();
            TaskInfo taskInfo = entry.getValue();
            
            if (!taskId.equals(currentTaskId) && taskInfo.span != null) {
                taskInfo.span.setAttribute("r_mtid", rMtid);
                logger.info("✅ Added r_mtid to parent task span: " + taskId);
            }
        }
        
        logger.info("🎉 r_mtid propagation completed for: " + rMtid);
    }
}
