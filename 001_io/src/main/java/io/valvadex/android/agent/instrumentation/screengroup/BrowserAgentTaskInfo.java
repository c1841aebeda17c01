package io.valvadex.android.agent.instrumentation.screengroup;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * BrowserAgent 타입 태스크 정보 저장
 *
 * BROWSER_AGENT 태스크는 다음과 같은 특성을 가집니다:
 * - Span을 생성하지 않음
 * - 부모 태스크에 newscreen 이벤트 추가 안 함
 * - JavaScript trace_id를 저장하지만 로컬 Span은 생성하지 않음
 */
public class BrowserAgentTaskInfo implements TaskInfo {

    private static final WLogger logger = WLoggerFactory.getLogger("BrowserAgentTaskInfo");

    private final String taskId;
    private final String screenName;
    private final String rMtid;
    /**
     * The start time is taken when the object is built, not in startTask, so any delay before the
     * task is started counts toward it.
     */
    private final long startTime;
    /**
     * This is the only mutable field. It stays null until setJavaScriptTraceId is called, so
     * getTraceId returns null until then.
     */
    private String javascriptTraceId = null;  // JavaScript에서 전달받은 trace_id

    public BrowserAgentTaskInfo(String taskId, String screenName, String rMtid) {
        this.taskId = taskId;
        this.screenName = screenName;
        this.rMtid = rMtid;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void startTask() {
        // BrowserAgent는 Span을 생성하지 않음
        logger.info("🌐 BrowserAgent task started (no span): " + taskId);
    }

    @Override
    public void endTask() {
        // BrowserAgent는 종료할 Span이 없음
        logger.info("🌐 BrowserAgent task ended: " + taskId);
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
        // Returning false means opening a browser task never puts a newscreen event on the task
        // that was active before it.
        return false;  // BrowserAgent는 부모에 newscreen 이벤트 추가 안 함
    }

    @Override
    public void setRMtidAttribute(String rMtid) {
        // BrowserAgent는 Span이 없으므로 R-Mtid 설정 불필요
    }

    @Override
    public String getTraceId() {
        // JavaScript에서 받은 trace_id 반환
        return javascriptTraceId;
    }

    /**
     * JavaScript에서 전달받은 trace_id 설정
     *
     * @param traceId JavaScript에서 전달받은 trace_id
     */
    public void setJavaScriptTraceId(String traceId) {
        // Each call replaces the previous value. Passing null clears it, and getTraceId then
        // returns null again.
        this.javascriptTraceId = traceId;
        logger.info("🔍 JavaScript trace_id set for browserAgent: " + traceId);
    }
}
