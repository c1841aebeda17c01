/*
 * An immutable value pairing a crashed thread with its throwable, built through create. Equality
 * and hash code compare both parts with Objects.equals, so nulls are allowed.
 */
package io.valvadex.android.agent.instrumentation.crash;

import java.util.Objects;

public final class CrashDetails {

    private final Thread thread;
    private final Throwable cause;

    public static CrashDetails create(Thread thread, Throwable cause) {
        return new CrashDetails(thread, cause);
    }

    private CrashDetails(Thread thread, Throwable cause) {
        this.thread = thread;
        this.cause = cause;
    }

    public Thread getThread() {
        return thread;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CrashDetails)) return false;
        CrashDetails that = (CrashDetails) o;
        return Objects.equals(thread, that.thread) &&
          Objects.equals(cause, that.cause);
    }

    @Override
    public int hashCode() {
        return Objects.hash(thread, cause);
    }

    @Override
    public String toString() {
        // Shows the thread only by its name, or null when there is no thread, instead of Thread's
        // own string form.
        return "CrashDetails{" +
          "thread=" + (thread == null ? null : thread.getName()) +
          ", cause=" + cause +
          '}';
    }
}
