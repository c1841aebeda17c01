/*
 * Registers the OkHttp client builder bytecode transform and passes it the project's Gradle
 * logger; the Android plugin must be applied first, because the extension is looked up
 * immediately.
 */
package io.valvadex.android.plugin;

import com.android.build.gradle.BaseExtension;

import io.valvadex.android.plugin.okhttp.legacy.OkHttpClientBuilderTransform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class OkHttpClientTransformPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        BaseExtension android = project.getExtensions().findByType(BaseExtension.class);
        if (android == null) {
            throw new IllegalStateException("Android plugin not found; okhttp-transform requires an Android project.");
        }
        android.registerTransform(new OkHttpClientBuilderTransform(project.getLogger()));
    }
}
