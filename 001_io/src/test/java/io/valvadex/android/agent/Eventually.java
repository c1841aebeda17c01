package io.valvadex.android.agent;

import java.util.function.BooleanSupplier;

/** Test helper: waits up to ten seconds for work that the agent does on its own threads. */
public final class Eventually {
    private Eventually() {
    }

    public static boolean holds(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
