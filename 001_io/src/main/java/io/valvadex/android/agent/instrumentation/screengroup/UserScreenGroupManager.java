package io.valvadex.android.agent.instrumentation.screengroup;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.core.IdGenerator;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User-defined ScreenGroup Manager
 * 사용자가 직접 만드는 user-screen-group과 내부 task들을 관리
 */
public final class UserScreenGroupManager implements ScreenGroupListener, ScreenGroupObserver {

    private final WLogger logger = WLoggerFactory.getLogger("UserScreenGroupManager");

    private static final String USER_SCREEN_GROUP_KEY = "user-screen-group";

    private final Tracer tracer;
    private final String groupName;

    private Span parentSpan;                              // 컨테이너 span
    private String userScreenGroupRMtid;                  // user-screen-group의 r_mtid

    private final ConcurrentHashMap<String, TaskInfo> activeTasks = new ConcurrentHashMap<>();
    private long startTs;
    private int taskCount;

    // 첫 번째 화면 정보 저장 (fallback용)
    private String firstActivityName;
    private String firstScreenName;

    /**
     * UserScreenGroupManager 생성
     */
    public UserScreenGroupManager(Tracer tracer, String groupName) {
        logger.error("🚨🚨🚨 CONSTRUCTOR ENTRY - groupName: " + groupName);

        // Both arguments are checked before any span is created or observer registered.
        if (tracer == null) {
            throw new IllegalArgumentException("Tracer cannot be null");
        }
        if (groupName == null || groupName.isEmpty()) {
            throw new IllegalArgumentException("Group name cannot be null or empty");
        }

        this.tracer = tracer;
        this.groupName = groupName;
        // startTs is set before createUserScreenGroup, which copies it into the start_time
        // attribute.
        this.startTs = System.currentTimeMillis();
        this.taskCount = 0;

        logger.error("🔍 STEP 1: Fields initialized");

        // Parent span 생성
        createUserScreenGroup();

        logger.error("🔍 STEP 2: createUserScreenGroup() completed");

        // ScreenGroupManager에 observer 등록
        try {
            logger.error("🔍 STEP 4a: Getting ScreenGroupManager instance...");
            ScreenGroupManager sgm = ScreenGroupManager.getInstance();
            logger.error("🔍 STEP 4b: ScreenGroupManager instance: " + sgm);

            String myTraceId = (parentSpan != null) ? parentSpan.getTraceId() : null;
            logger.error("🔍 STEP 4c: myTraceId=" + myTraceId + ", rMtid=" + userScreenGroupRMtid);

            // parentSpan이 null인 경우를 대비해 예외 처리
            if (parentSpan != null) {
                // Registration comes after createUserScreenGroup, so the trace id and rMtid passed
                // here are already set.
                sgm.setObserver(this, parentSpan.getTraceId(), userScreenGroupRMtid);
            } else {
                // parentSpan이 null인 경우 traceId 없이 등록
                sgm.setObserver(this, null, userScreenGroupRMtid);
            }

            logger.error("✅ ScreenGroupManager observer 등록 완료: " + groupName + " (rMtid: " + userScreenGroupRMtid + ")");
        } catch (Exception e) {
            logger.error("❌ ScreenGroupManager observer 등록 실패: " + e.getMessage());
            e.printStackTrace();
            // observer 등록 실패해도 parentSpan은 유지되어야 함
            // 이미 parentSpan이 생성되었으므로 여기서 null로 만들지 않음
        }

        logger.error("🔍 STEP 5: Observer registration done");
        logger.error("✅ UserScreenGroupManager created: " + groupName);
        logger.info("📦 UserScreenGroupManager created for: " + groupName);
    }

    /**
     * UserScreenGroup container span 생성
     */
    private void createUserScreenGroup() {
        // 이미 생성되어 있으면 스킵 (중복 방지)
        if (parentSpan != null) {
            logger.debug("UserScreenGroup already exists, skipping creation");
            return;
        }

        // rMtid 생성
        userScreenGroupRMtid = IdGenerator.generateId();

        // container span 생성
        parentSpan = tracer.spanBuilder(USER_SCREEN_GROUP_KEY)
                .setAttribute("name", groupName)
                .setAttribute("group_name", groupName)
                .setAttribute("screen_name", groupName)
                .setAttribute("activity_name", groupName)
                .setAttribute("first_task", groupName)
                .setAttribute("start_time", startTs)
                .setAttribute("component_type", USER_SCREEN_GROUP_KEY)
                .setAttribute("start_type", "manual")
                .setAttribute("r_mtid", userScreenGroupRMtid)  // rMtid 저장
                .setAttribute(USER_SCREEN_GROUP_KEY, groupName)
                .startSpan();

        logger.info("✅ UserScreenGroup span created: " + groupName + " (r_mtid: " + userScreenGroupRMtid + ")");
        logger.info("✅ UserScreenGroup container span created for: " + groupName);
    }

    /**
     * Task 시작 (span 없는 버전)
     */
    public void startTask(String taskName, String taskId) {
        startTask(taskName, null, taskId);
    }

    /**
     * Task 시작 (span 있는 버전 - 외부에서 전달받은 span 사용)
     *
     * @param taskName Task 이름
     * @param span 외부에서 전달받은 span (null이면 내부에서 생성)
     * @param taskId Task ID
     */
    public void startTask(String taskName, Span span, String taskId) {
        taskId = cleanTaskId(taskId);

        logger.info("🚀 Task starting: " + taskName + " (taskId: " + taskId + ")");
        logger.info("🔄 User task starting: " + taskName + " (taskId: " + taskId + ")");

        // firstActivityName/firstScreenName 업데이트 및 activeTasks 추가
        {
            // Only the first non-null task name is kept. Later tasks never overwrite it.
            if (firstActivityName == null && taskName != null) {
                firstActivityName = taskName;
                firstScreenName = extractScreenName(taskName);
                logger.info("📝 First activity captured: " + firstActivityName);
            }

            // SpanTask 생성
            TaskInfo taskInfo;

            if (span != null) {
                // 외부에서 전달받은 span 사용
                taskInfo = new SpanTaskInfo(
                        taskId,
                        taskName,
                        userScreenGroupRMtid,  // rMtid 전달
                        span
                );
                // This counts every started task, including replaced or never-ended ones. close
                // reports it as total_tasks.
                taskCount++;
                logger.info("✅ Creating SpanTask with provided span: " + taskId);
            } else {
                // 내부에서 span 생성 (tracer 전달)
                taskInfo = new SpanTaskInfo(
                        taskId,
                        taskName,
                        userScreenGroupRMtid,  // rMtid 전달
                        tracer
                );
                taskCount++;
                logger.info("✅ Creating SpanTask with new span: " + taskId);
            }

            // SpanTask 시작
            taskInfo.startTask();

            // activeTasks에만 저장 (상태 추적용)
            activeTasks.put(taskId, taskInfo);

            // A second start under the same cleaned id replaces the earlier entry, so only the
            // latest one can be ended by endTask. taskId must not be null, because
            // ConcurrentHashMap rejects null keys.
            logger.info("✅ Task started: " + taskName + " (Active tasks: " + activeTasks.size() + ")");
            logger.info("✅ User task started: " + taskName + " (Active tasks: " + activeTasks.size() + ")");
        }
    }

    /**
     * Task 종료
     */
    public void endTask(String taskId) {
        taskId = cleanTaskId(taskId);

        logger.info("🔚 Task ending: " + taskId);
        logger.info("🔚 User task ending: " + taskId);

        // activeTasks 제거 및 parentSpan 업데이트
        {
            // This removes the task so it is ended at most once. A repeated or unknown id only
            // logs a warning.
            TaskInfo info = activeTasks.remove(taskId);

            if (info == null) {
                logger.warning("⚠️ Task not found for endTask: " + taskId);
                logger.warning("⚠️ Task not found: " + taskId);
                return;
            }

            info.endTask();

            // SpanTask의 경우 부모 span에 이벤트 추가 (parentSpan이 있을 때만)
            if (parentSpan != null && info.shouldAddEventToParent()) {
                // The duration is measured from the task's own start time. A task started at 1000
                // and ended at 1250 gives an event at timestamp 1000 with duration 250, which
                // close later uses for the time range.
                long duration = System.currentTimeMillis() - info.getStartTime();
            // SpanTask는 별도 span을 가지므로 이벤트로 부모에 추가
            Map<String, Object> eventAttributes = new HashMap<>();
            eventAttributes.put("task_id", taskId);
            eventAttributes.put("screen_name", info.getScreenName());
            eventAttributes.put("activity_name", info.getScreenName());
            eventAttributes.put("component_type", "user-task");
            eventAttributes.put("duration", duration);
            eventAttributes.put("start_time", info.getStartTime());
            eventAttributes.put("end_time", System.currentTimeMillis());

                // SpanTask의 trace_id 포함
                String traceId = info.getTraceId();
                if (traceId != null) {
                    eventAttributes.put("trace_id", traceId);
                    logger.info("📝 Adding trace_id to event: " + traceId);
                }

                // The event name is the last dot-separated segment of the task's screen name, or
                // "unknown" when it is null.
                String eventName = extractScreenName(info.getScreenName());

                logger.info("📝 Task Event: " + eventName + " (duration: " + duration + "ms)");

                // The event is stamped at the task start rather than at the end, so timestamp plus
                // duration gives the task's end.
                long eventTimestamp = info.getStartTime();
                parentSpan.addEvent(eventName, eventTimestamp, duration, eventAttributes);
            }

            logger.info("✅ Task ended: " + info.getScreenName() +
                      " (Active tasks: " + activeTasks.size() + ")");
        }
    }

    /**
     * UserScreenGroup 종료 (Public API)
     */
    public void close() {
        close(null, null);
    }

    /**
     * UserScreenGroup 종료 (activity/screen 정보 포함)
     * @param activityName 종료 시점의 activity name
     * @param screenName 종료 시점의 screen name
     */
    public void close(String activityName, String screenName) {
        logger.info("🏁 Closing UserScreenGroup: " + groupName);
        logger.info("🏁 UserScreenGroup closing: " + groupName);

        // ScreenGroupManager 강제 종료
        try {
            // This runs before the task events are added and before the time range is computed.
            // Anything delivered to this observer during the forced close therefore still lands on
            // parentSpan while it is open and counted.
            ScreenGroupManager.getInstance().forceClose();
            logger.info("✅ ScreenGroupManager forceClose 완료");
        } catch (Exception e) {
            logger.warning("ScreenGroupManager forceClose 실패: " + e.getMessage());
        }

        // 모든 활성 task 종료 (이벤트로 추가됨)
        Map<String, TaskInfo> tasksCopy = new HashMap<>(activeTasks);
        for (Map.Entry<String, TaskInfo> entry : tasksCopy.entrySet()) {
            endTask(entry.getKey());
        }

        // parentSpan 종료 (end_time 설정됨)
        if (parentSpan != null) {
            // 모든 task가 종료되었으므로 집계된 정보 업데이트
            parentSpan.setAttribute("total_tasks", taskCount);

            // 이벤트 시간 재계산: 이벤트들의 최소/최대 시간을 사용
            long adjustedStartTime = startTs;
            long adjustedEndTime = System.currentTimeMillis();

            // Span에서 현재 이벤트들 가져오기 (endTask에서 추가된 이벤트 포함)
            List<Span.Event> events = parentSpan.getEvents();

            // The container's time range is narrowed to the events it holds. With events at (start
            // 1000, duration 250) and (1400, 100), start becomes 1000 and end becomes 1500, even
            // if startTs was 900 and the close happens at 1800. With no events, the range stays
            // startTs to now.
            if (events != null && !events.isEmpty()) {
                long earliestStart = Long.MAX_VALUE;
                long latestEnd = Long.MIN_VALUE;

                // 모든 이벤트의 시간 범위 계산
                for (Span.Event event : events) {
                    long eventStart = event.getTimestamp();
                    long eventEnd = eventStart + event.getDuration();

                    if (eventStart < earliestStart) {
                        earliestStart = eventStart;
                    }
                    if (eventEnd > latestEnd) {
                        latestEnd = eventEnd;
                    }
                }

                // 이벤트 기반 시간으로 업데이트
                if (earliestStart != Long.MAX_VALUE) {
                    adjustedStartTime = earliestStart;
                    logger.info("📊 Adjusted start_time from events: " + adjustedStartTime +
                            " (original: " + startTs + ")");
                }
                if (latestEnd != Long.MIN_VALUE) {
                    adjustedEndTime = latestEnd;
                    logger.info("📊 Adjusted end_time from events: " + adjustedEndTime);
                }

                logger.info("📊 Time adjustment - events: " + events.size() +
                        ", duration: " + (adjustedEndTime - adjustedStartTime) + "ms");
            }

            // Span의 시작/종료 시간 업데이트
            parentSpan.setAttribute("start_time", adjustedStartTime);
            parentSpan.setAttribute("end_time", adjustedEndTime);
            parentSpan.setStartEpochMillis(adjustedStartTime);

            // 종료 시점의 activity/screen 정보 업데이트
            // 우선순위: 파라미터로 전달받은 값 > 첫 번째 화면 정보
            String finalActivityName = (activityName != null) ? activityName : firstActivityName;
            String finalScreenName = (screenName != null) ? screenName :
                                    (activityName != null) ? extractScreenName(activityName) : firstScreenName;

            if (finalActivityName != null) {
                parentSpan.setAttribute("activity_name", finalActivityName);
                parentSpan.setAttribute("screen_name", finalScreenName != null ? finalScreenName : finalActivityName);
                parentSpan.setAttribute("first_task", finalScreenName != null ? finalScreenName : finalActivityName);

                logger.info("📝 Set activity_name: " + finalActivityName + ", screen_name: " + finalScreenName);
            }

            // end() 메서드를 사용하여 span 종료
            parentSpan.end(adjustedEndTime);

            logger.info("🏁 UserScreenGroup closed (total tasks: " + taskCount + ")");
            logger.info("🏁 UserScreenGroup closed. Total tasks completed: " + taskCount);
            // 재사용을 위한 상태 초기화
            this.parentSpan = null;
            this.userScreenGroupRMtid = null;
            this.taskCount = 0;
        }

        activeTasks.clear();
    }

    /**
     * taskId 정제 (중복 -- 제거 로직)
     */
    private String cleanTaskId(String taskId) {
        // Both startTask and endTask pass ids through this, so one raw id always maps to the same
        // key. Every "--" is removed first, then any "-" directly before a digit: "row--a-12"
        // becomes "rowa-12" and then "rowa12", while "tasks-" keeps its trailing dash. Null passes
        // through unchanged.
        if (taskId == null) {
            return null;
        }

        // 먼저 -- 를 제거 (연속된 dash들)
        String cleaned = taskId.replaceAll("--", "");

        // 그 다음 숫자 바로 앞의 - 를 제거 (series-12 -> series12)
        // 단, 문자열 끝의 -는 제거하지 않음 (tasks- 같은 경우)
        cleaned = cleaned.replaceAll("-(?=\\d)", "");

        return cleaned;
    }

    /**
     * 패키지명에서 화면명 추출 (마지막 점 뒤의 클래스명)
     * com.example.CheckoutActivity -> CheckoutActivity
     */
    private String extractScreenName(String screenName) {
        if (screenName == null) {
            return "unknown";
        }

        // "com.example.CheckoutActivity" gives "CheckoutActivity". A name without a dot is
        // returned as is.
        if (screenName.contains(".")) {
            String[] parts = screenName.split("\\.");
            return parts[parts.length - 1];
        }

        return screenName;
    }

    /**
     * 현재 rMtid 가져오기
     */
    public String getCurrentRMtid() {
        return userScreenGroupRMtid;
    }

    /**
     * 현재 활성 task 개수
     */
    public int getActiveTaskCount() {
        return activeTasks.size();
    }

    /**
     * 그룹 이름 반환
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * 현재 컨테이너 span의 spanId 반환
     */
    public String getCurrentSpanId() {
        return parentSpan != null ? parentSpan.getSpanId() : null;
    }

    /**
     * 현재 컨테이너 span의 traceId 반환
     */
    public String getCurrentTraceId() {
        return parentSpan != null ? parentSpan.getTraceId() : null;
    }

    // ===== ScreenGroupListener 구현 (이벤트 기반 구독) =====

    /**
     * Listener: Task 시작 이벤트
     */
    @Override
    public void onTaskStarted(String screenName, Span span, String spanId) {
        logger.info("📥 [Listener] onTaskStarted: " + screenName + " (group: " + groupName + ")");
        startTask(screenName, span, spanId);  // startTask로 위임
    }

    /**
     * Listener: Task 종료 이벤트
     */
    @Override
    public void onTaskEnded(String spanId) {
        logger.info("📤 [Listener] onTaskEnded: " + spanId + " (group: " + groupName + ")");
        endTask(spanId);  // endTask로 위임
    }

    /**
     * Listener: Network 이벤트
     */
    @Override
    public void onNetworkEvent(String eventName, long timestamp, long duration, Map<String, Object> attributes) {
        if (parentSpan != null) {
            // This copies the map so that adding r_mcaller does not change the caller's map.
            // attributes must not be null. A trace_id value is stored as its string form.
            Map<String, Object> eventAttrs = new HashMap<>(attributes);

            // event의 trace_id를 r_mcaller로도 설정
            Object networkTraceId = eventAttrs.get("trace_id");
            if (networkTraceId != null) {
                eventAttrs.put("r_mcaller", String.valueOf(networkTraceId));
            }

            parentSpan.addEvent(eventName, timestamp, duration, eventAttrs);

            logger.debug("🌐 Network event added to user-screen-group: " + eventName);
        }
    }

    // ===== ScreenGroupObserver 구현 (관찰 기반 자동 수집) =====

    /**
     * Observer: ScreenGroup 종료 이벤트
     */
    @Override
    public void onScreenGroupClosed(String sgGroupName, long startTime, long duration,
                                   int sgTaskCount, String firstTask, String rMtid, String traceId, String spanId) {

        logger.info("👁️ [Observer] onScreenGroupClosed: " + sgGroupName +
                   " (duration: " + duration + "ms, tasks: " + sgTaskCount +
                   ", traceId: " + traceId + ", spanId: " + spanId + ")");
        logger.info("👁️ ScreenGroup closed event received: " + sgGroupName);

        // ScreenGroup을 이벤트로 추가
        if (parentSpan != null) {
            Map<String, Object> eventAttributes = new HashMap<>();
            eventAttributes.put("screen_name", sgGroupName);
            eventAttributes.put("activity_name", sgGroupName);
            eventAttributes.put("component_type", "screen-group");
            eventAttributes.put("screen_group", sgGroupName);
            eventAttributes.put("first_task", firstTask);
            eventAttributes.put("start_time", startTime);
            // The event spans the screen group's own time, for example startTime 2000 and duration
            // 300 give end_time 2300. r_mtid here is the screen group's, not this container's.
            eventAttributes.put("end_time", startTime + duration);
            eventAttributes.put("duration", duration);
            eventAttributes.put("total_tasks", sgTaskCount);
            eventAttributes.put("r_mtid", rMtid);  // 화면 그룹 자체의 r_mtid
            eventAttributes.put("trace_id", traceId);
            eventAttributes.put("r_mcaller", traceId);
            eventAttributes.put("span_id", spanId);

            parentSpan.addEvent(sgGroupName, startTime, duration, eventAttributes);
            logger.info("✅ ScreenGroup added as event to UserScreenGroup: " + sgGroupName +
                       " (trace_id: " + traceId + ", span_id: " + spanId + ")");

            logger.info("✅ ScreenGroup '" + sgGroupName + "' added to UserScreenGroup '" + groupName + "' as event");
        } else {
            logger.warning("⚠️ Cannot add ScreenGroup event: parentSpan is null");
        }
    }
}
