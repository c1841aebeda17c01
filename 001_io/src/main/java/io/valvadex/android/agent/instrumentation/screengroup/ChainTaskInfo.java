package io.valvadex.android.agent.instrumentation.screengroup;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * Chain 타입 태스크 정보 저장
 *
 * 특징:
 * - Span을 생성하지 않음
 * - 부모 태스크에 newscreen 이벤트 추가 안 함
 */
public class ChainTaskInfo implements TaskInfo {

    private static final WLogger logger = WLoggerFactory.getLogger("ChainTaskInfo");

    private final String taskId;
    private final String screenName;  // Chain 이름
    private final String rMtid;
    /**
     * The start time is taken at construction, so it includes any gap before startTask runs.
     */
    private final long startTime;

    public ChainTaskInfo(String taskId, String screenName, String rMtid) {
        this.taskId = taskId;
        this.screenName = screenName;
        this.rMtid = rMtid;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void startTask() {
        // Chain은 Span을 생성하지 않음
        logger.info("🔗 ChainTask started (invisible): " + screenName);
    }

    @Override
    public void endTask() {
        // Chain은 Span을 end하지 않음
        logger.info("🔗 ChainTask ended (invisible): " + screenName);
    }

    @Override
    public String getScreenName() {
        return screenName;
    }

    @Override
    public String getRMtid() {
        return rMtid;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public boolean shouldAddEventToParent() {
        // Chains act only as invisible group markers, so they never show up as a new screen on
        // their parent.
        return false;  // Chain은 부모에 newscreen 이벤트 추가 안 함
    }

    @Override
    public void setRMtidAttribute(String rMtid) {
        // Chain은 Span이 없으므로 R-Mtid 설정 불필요
    }

    @Override
    public String getTraceId() {
        // Chain은 Span이 없으므로 trace_id 없음
        return null;
    }
}
