/*
 * Returns a keep-or-drop decision from a trace id and a name.
 */
package io.valvadex.android.agent.api;

public interface Sampler {
    boolean shouldSample(String traceId, String name);
}
