/*
 * Registers the call stack trace bytecode transform with the Android build, then logs that step at
 * lifecycle level, which Gradle prints by default.
 */
package io.valvadex.android.plugin;

import com.android.build.gradle.BaseExtension;

import io.valvadex.android.plugin.stacktrace.legacy.CallStackTraceTransform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class CallStackTracePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // findByType returns null rather than throwing, so this reaches the error below when no
        // Android plugin was applied before this one.
        BaseExtension android = project.getExtensions().findByType(BaseExtension.class);
        if (android == null) {
            throw new IllegalStateException("Android plugin not found; CallStackTracePlugin requires an Android project.");
        }

        android.registerTransform(new CallStackTraceTransform());
        project.getLogger().lifecycle("✅ CallStackTraceTransform has been registered.");
    }
}
