/*
 * Each run checks whether the main thread is responsive by posting a latch countdown to the UI
 * handler and waiting up to one second for it. Consecutive misses accumulate in missCount across
 * runs. At the fifth miss in a row, the run opens an "ANR" span with the blocked time, the main
 * thread's stack trace and the visible screen. The first later run whose post is answered ends
 * that span and resets the count. The watcher therefore depends on repeated runs, one at a time.
 */
package io.valvadex.android.agent.instrumentation.anr;

import android.os.Handler;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AnrWatcher implements Runnable {
    private static final long RESPONSE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(1);

    private static final int MAX_MISSED = 5;

    private final AtomicInteger missCount = new AtomicInteger();

    private final Handler uiHandler;
    private final Thread mainThread;
    private final Tracer tracer;
    private final VisibleScreenService screenService;

    private Span anrSpan;

    public AnrWatcher(Handler uiHandler,
                      Thread mainThread,
                      Tracer tracer,
                      VisibleScreenService screenService) {
        this.uiHandler = uiHandler;
        this.mainThread = mainThread;
        this.tracer = tracer;
        this.screenService = screenService;
    }

    @Override
    public void run() {
        CountDownLatch latch = new CountDownLatch(1);
        boolean posted = uiHandler.post(latch::countDown);
        if (!posted) {
            // post returns false when the looper is exiting; the run then counts neither an answer
            // nor a miss.
            return;
        }

        boolean receivedCallback;
        try {
            // Returns false if the main thread has not run the countdown within 1000 ms.
            receivedCallback = latch.await(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
            // An interrupt, such as the toggler's cancel(true), ends the run without changing
            // missCount or the span.
            return;
        }

        if (receivedCallback) {
            // not blocked anymore
            if (anrSpan != null) {
                anrSpan.end();
                anrSpan = null;
            }
            missCount.set(0);
        } else {
            int currentMisses = missCount.incrementAndGet();
            // Only one span opens per blocked period. At 5 misses, anr_blocked_ms is 5 * 1000 =
            // 5000; misses 6, 7 and so on add nothing while anrSpan is set.
            if (currentMisses >= MAX_MISSED && anrSpan == null) {
                anrSpan = tracer.spanBuilder("ANR")
                        .setAttribute("anr_blocked_ms", currentMisses * RESPONSE_TIMEOUT_MS)
                        .setAttribute("exception_stacktrace", stackTraceToString(mainThread.getStackTrace()))
                        .setAttribute("screen_name", screenService.getCurrentlyVisibleScreen())
                        .setAttribute("activity_name", screenService.getCurrentlyVisibleScreen())
                        .startSpan();
            }
        }
    }

    private String stackTraceToString(StackTraceElement[] stackTraceElements) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Writes one frame per line, using println's platform line separator.
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            printWriter.println(stackTraceElement.toString());
        }
        printWriter.flush();
        return stringWriter.toString();
    }
}
