/*
 * Wraps another span to time a screen load. Attributes and events are written both to the wrapped
 * span and to this span. Construction at once registers a task with ScreenGroupManager, using this
 * span's id as the task id. Ending, with or without an explicit timestamp, first ends that task
 * and then the wrapped span, and only the first end call has any effect.
 */
package io.valvadex.android.agent.instrumentation.fragment;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupManager;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Map;

/**
 * TTID 측정을 위한 ScreenLoadingSpan
 */
public class ScreenLoadingSpan extends Span {
    private static final WLogger logger = WLoggerFactory.getLogger("ScreenLoadingSpan");

    /**
     * May be null. Each forwarding method checks it, so a null delegate leaves only this span's
     * own record.
     */
    private final Span delegate;
    private final String screenName;
    private boolean isEnded = false;
    private boolean screenGroupStarted = false;

    public ScreenLoadingSpan(String name, String traceId, String spanId, String parentSpanId, String screenName, Span delegate) {
        super(name, traceId, spanId, parentSpanId);
        // delegate and screenName must be set before the task registration below, which logs
        // screenName and hands this object to ScreenGroupManager.
        this.delegate = delegate;
        this.screenName = screenName;
        
        // ScreenGroup 관리 시작
        startScreenGroupManagement();
    }

    @Override
    public void setAttribute(String key, Object value) {
        // delegate와 super 모두에 설정
        if (delegate != null) {
            delegate.setAttribute(key, value);
        }
        super.setAttribute(key, value);
    }

    @Override 
    public void addEvent(String name) {
        // delegate와 super 모두에 추가
        if (delegate != null) {
            delegate.addEvent(name);
        }
        super.addEvent(name);
    }

    @Override
    public void addEvent(String name, Map<String, Object> attrs) {
        // delegate와 super 모두에 추가
        if (delegate != null) {
            delegate.addEvent(name, attrs);
        }
        super.addEvent(name, attrs);
    }


    /**
     * Fragment 로딩을 ScreenGroupManager를 통해 관리
     */
    private void startScreenGroupManagement() {
        // The flag stops a second registration. It is true only between startTask and endTask.
        if (!screenGroupStarted) {
            logger.info("Fragment starting task: " + screenName);

            // spanId를 taskId로 사용
            ScreenGroupManager.getInstance().startTask(screenName, this, this.getSpanId());
            screenGroupStarted = true;
        }
    }

    /**
     * ScreenGroup에서 Fragment 로딩 종료
     */
    private void endScreenGroupManagement() {
        // Skipped if the task was never started or the span has already ended. Because end sets
        // isEnded right after, endTask runs at most once per span.
        if (screenGroupStarted && !isEnded) {
            logger.info("[Fragment] Ending task: " + screenName);

            // Use getSpanId() since we're using spanId as taskId
            ScreenGroupManager.getInstance().endTask(this.getSpanId());
            screenGroupStarted = false;
        }
    }

    @Override
    public void end() {
        // isEnded makes ending idempotent. A second end(), or end(long) after end(), ends neither
        // the task nor the delegate again.
        if (!isEnded) {
            // ScreenGroup 관리 종료를 먼저 처리
            endScreenGroupManagement();
            
            if (delegate != null) {
                delegate.end();
            }
            isEnded = true;
        }
    }

    @Override
    public void end(long endEpochMillis) {
        if (!isEnded) {
            // ScreenGroup 관리 종료를 먼저 처리
            endScreenGroupManagement();
            
            if (delegate != null) {
                // Only the delegate receives the explicit timestamp. The task was already ended at
                // call time.
                delegate.end(endEpochMillis);
            }
            isEnded = true;
        }
    }

}
