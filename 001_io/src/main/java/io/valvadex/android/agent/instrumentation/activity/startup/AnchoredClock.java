package io.valvadex.android.agent.instrumentation.activity.startup;

import java.util.concurrent.TimeUnit;

/**
 * A clock tracks the epoch time using {@link System#currentTimeMillis()} and then monotonic calls
 * to {@link System#nanoTime()} to associate the nanosecond resolution monotonic clock into the
 * timeline of {@link System#currentTimeMillis()}.
 *
 * <p>The purpose of this rebasing is to ensure the best timestamp accuracy as {@link
 * System#currentTimeMillis()} is not monotonic and it's possible to observe multiple spans with the
 * same time. This is undesirable when {@link System#nanoTime()} allows us to query the time with
 * nanosecond accuracy.
 */
public final class AnchoredClock {
  private final long nanoTime;
  private final long epochNanos;

  private AnchoredClock(long epochNanos, long nanoTime) {
    this.epochNanos = epochNanos;
    this.nanoTime = nanoTime;
  }

  public static AnchoredClock create() {
    long epochMillis = System.currentTimeMillis();
    // For example, 1,700 ms becomes 1,700,000,000 ns, so that nanoTime deltas can be added in the
    // same unit.
    long nowNanos = TimeUnit.MILLISECONDS.toNanos(epochMillis);
    long nanoTime = System.nanoTime();
    return new AnchoredClock(nowNanos, nanoTime);
  }

  /**
   * Only the nanoTime delta changes between calls, so values from one clock never go backwards.
   * For example, 2,500 ns after create(), this returns epochNanos + 2,500.
   */
  public long now() {
    long deltaNanos = (System.nanoTime() - nanoTime);
    return epochNanos + deltaNanos;
  }
}
