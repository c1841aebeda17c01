package io.valvadex.android.agent.instrumentation.common;

/**
 * Services that can start should derive from this interface.
 */
public interface Startable {
    /**
     * VisibleScreenService implements this by registering its lifecycle callbacks.
     */
    void start();
}
