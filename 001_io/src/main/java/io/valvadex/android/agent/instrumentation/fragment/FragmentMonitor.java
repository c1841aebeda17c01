package io.valvadex.android.agent.instrumentation.fragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to explicitly mark a Fragment class for lifecycle tracking.
 * Retained at runtime.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FragmentMonitor {
    // Marker annotation - no parameters needed
}
