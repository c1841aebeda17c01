package io.valvadex.android.plugin.common;

import org.objectweb.asm.Opcodes;

/**
 * Common constants used throughout the Valvadex Android Plugin.
 * Provides centralized configuration values for ASM processing,
 * package exclusions, and common settings.
 */
public final class ValvadexConstants {

    // Prevent instantiation
    private ValvadexConstants() {
    }

    // Logging configuration
    public static final String LOG_PREFIX = "[Valvadex]";

    // ASM version configuration
    public static final int ASM_VERSION = Opcodes.ASM9;

    // Package exclusions for ASM processing
    public static final String[] EXCLUDE_PACKAGES = {
            "java/",
            "javax/",
            "kotlin/",
            "kotlinx/",
            "com/android/",
            "androidx/core/",
            "androidx/appcompat/",
            "io/valvadex/android/plugin/"
    };

    // Common package prefixes
    public static final String VALVADEX_AGENT_PACKAGE = "io/valvadex/android/agent/";
    /**
     * Uses the slash-separated internal form. The trailing slash keeps startsWith checks from
     * matching a sibling package whose name only begins the same way.
     */
    public static final String INSTRUMENTATION_PREFIX = "io/valvadex/android/agent/instrumentation/";

    // Transform configuration
    public static final boolean DEFAULT_ENABLE_LOGGING = true;

}
