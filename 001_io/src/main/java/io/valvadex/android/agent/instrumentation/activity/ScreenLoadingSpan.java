/*
 * Keeps an optional delegate span in step with a screen group task that is keyed by this span's
 * id. The constructor registers the task with the ScreenGroupManager singleton. The first end call
 * closes the task, then ends the delegate. Attribute and event calls are recorded on the delegate
 * when it is present, and always on this span through super.
 */
package io.valvadex.android.agent.instrumentation.activity;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupManager;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Map;

/**
 * Span implementation that manages screen group lifecycle.
 * Starts a screen group task when created and ends it when ended.
 * Attributes, events and end calls are forwarded to the delegate span.
 */
public class ScreenLoadingSpan extends Span {
    private static final WLogger logger = WLoggerFactory.getLogger("ScreenLoadingSpan");

    private final Span delegate;
    private final String screenName;
    /**
     * Set by the first end or end(epochMillis) call, so later end calls do nothing and the task
     * and delegate are each ended at most once.
     */
    private boolean isEnded = false;
    /**
     * True from registering the task until it is ended; it prevents a second startTask and an
     * endTask for a task that was never started.
     */
    private boolean screenGroupStarted = false;

    public ScreenLoadingSpan(String name, String traceId,
                           String spanId, String parentSpanId,
                           String screenName, Span delegate) {
        super(name, traceId, spanId, parentSpanId);
        this.delegate = delegate;
        this.screenName = screenName;

        // Start screen group management
        startScreenGroupManagement();
    }

    @Override
    public void setAttribute(String key, Object value) {
        // A null delegate is allowed; the value is still kept on this span through super.
        if (delegate != null) {
            delegate.setAttribute(key, value);
        }
        super.setAttribute(key, value);
    }

    @Override
    public void addEvent(String name) {
        if (delegate != null) {
            delegate.addEvent(name);
        }
        super.addEvent(name);
    }

    @Override
    public void addEvent(String name, Map<String, Object> attributesMap) {
        if (delegate != null) {
            delegate.addEvent(name, attributesMap);
        }
        super.addEvent(name, attributesMap);
    }

    /**
     * Start a screen group task when this ScreenLoadingSpan is created
     */
    private void startScreenGroupManagement() {
        if (!screenGroupStarted) {
            logger.info("Activity starting task: " + screenName);
            // The task is registered under getSpanId(), the same id that endScreenGroupManagement
            // later passes to endTask.
            ScreenGroupManager.getInstance().startTask(screenName, this, getSpanId());
            screenGroupStarted = true;
        }
    }

    /**
     * End the screen group task
     */
    private void endScreenGroupManagement() {
        // isEnded is still false here because end sets it only afterwards, so endTask is reached
        // on the first end call only.
        if (screenGroupStarted && !isEnded) {
            logger.info("[Activity] Ending task: " + screenName);
            ScreenGroupManager.getInstance().endTask(getSpanId());
            screenGroupStarted = false;
        }
    }

    @Override
    public void end() {
        if (!isEnded) {
            endScreenGroupManagement();
            if (delegate != null) {
                delegate.end();
            }
            // Set only after the task and delegate have ended, so any further end call does
            // nothing.
            isEnded = true;
        }
    }

    @Override
    public void end(long epochMillis) {
        if (!isEnded) {
            endScreenGroupManagement();
            if (delegate != null) {
                delegate.end(epochMillis);
            }
            isEnded = true;
        }
    }
}
