/*
 * Registers the fragment bytecode transform with the Android build; the Android extension is
 * looked up at apply time, so the Android plugin must already be applied or this throws.
 */
package io.valvadex.android.plugin;

import com.android.build.gradle.BaseExtension;

import io.valvadex.android.plugin.fragment.legacy.FragmentTransform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class FragmentPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        BaseExtension android = project.getExtensions().findByType(BaseExtension.class);
        if (android == null) {
            throw new IllegalStateException("Android plugin not found; FragmentPlugin requires an Android project.");
        }
        android.registerTransform(new FragmentTransform());
    }
}
