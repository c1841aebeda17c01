/*
 * Supplies the last visible screen's name, which ActiveSpan treats as possibly null.
 */
package io.valvadex.android.agent.instrumentation.common;

public interface ScreenNameProvider {
    String getLastVisibleScreen();
}
