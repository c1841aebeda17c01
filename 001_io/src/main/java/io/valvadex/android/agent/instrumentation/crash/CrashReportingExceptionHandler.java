/*
 * Reports an uncaught exception as one log record and then hands it on. uncaughtException gathers
 * thread, exception and screen attributes and builds a record named crash with fresh trace and log
 * ids. It emits and flushes the record through the logger, and finally calls the handler that was
 * in place before, if any.
 */
package io.valvadex.android.agent.instrumentation.crash;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Logger;
import io.valvadex.android.agent.core.IdGenerator;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CrashReportingExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Logger logger;
    private final VisibleScreenService visibleScreenService;
    private final TelemetrySdk telemetrySdk;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportingExceptionHandler(
      Logger logger,
      VisibleScreenService visibleScreenService,
            TelemetrySdk telemetrySdk,
      Thread.UncaughtExceptionHandler defaultHandler) {
        this.logger = logger;
        this.visibleScreenService = visibleScreenService;
        this.telemetrySdk = telemetrySdk;  // TelemetrySdk 저장
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("thread_id", thread.getId());
        attrs.put("thread_name", thread.getName());
        attrs.put("exception_type", throwable.getClass().getName());
        attrs.put("exception_message", throwable.getMessage());
        attrs.put("exception_stacktrace", getStackTrace(throwable));
        attrs.put("exception_escaped", "");

        String current = visibleScreenService.getCurrentlyVisibleScreen();
        String previous = visibleScreenService.getPreviouslyVisibleScreen();
        // Each screen attribute falls back to the other when its own value is null.
        // getCurrentlyVisibleScreen never returns null, so screen_name is always the current
        // screen, for example "unknown" before any activity was created.
        attrs.put("screen_name", current != null ? current : previous);
        attrs.put("last_screen_name", previous != null ? previous : current);
        
        
        LogRecord record = new LogRecord("io.opentelemetry.crash", System.currentTimeMillis(), attrs);
        // trace_id와 log_id 개별 설정
        record.setTraceId(IdGenerator.generateId());
        record.setLogId(IdGenerator.generateId());
        record.setName("crash");
        
        // 로그 전송
        logger.emit(record);
        // The previous handler may end the process before queued records are sent: the agent's
        // crash logger has written the record to disk by now, and any other logger is flushed.
        logger.forceFlush();
        
        // Calling the earlier handler last keeps the platform's usual crash behaviour, such as
        // ending the process. With no earlier handler, the method simply returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Renders the full printed stack trace, including any chained causes, into a single string.
     */
    private String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
