package io.valvadex.android.agent.instrumentation.stacktrace;

/**
 * A span ends through exactly one of end, endWithError or cancel. close narrows AutoCloseable so
 * it throws no checked exception.
 */
public interface StackSpan extends AutoCloseable {

    /** Success path — records endTime, pops depth, flushes if needed. */
    void end();

    /** Error path — records endTime and the error, pops depth, flushes if needed. */
    void endWithError(Throwable t);

    /** Cancel — marks the call as cancelled so it is discarded, pops depth. */
    void cancel();

    /**
     * AutoCloseable support — lets the call site use:
     *   try (StackSpan span = CallStackTracer.start("Foo", "bar")) { ... }
     * Calls {@link #end()} on close.
     */
    @Override
    void close();
}
