/*
 * Registers the HttpClient builder bytecode transform with the Android build; the Android
 * extension is looked up right away, so the Android plugin has to be applied before this one or
 * the build fails.
 */
package io.valvadex.android.plugin;

import com.android.build.gradle.BaseExtension;

import io.valvadex.android.plugin.httpclient.legacy.HttpClientBuilderTransform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class HttpClientTransformPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        BaseExtension android = project.getExtensions().findByType(BaseExtension.class);
        if (android == null) {
            throw new IllegalStateException("Android plugin not found; okhttp-transform requires an Android project.");
        }
        android.registerTransform(new HttpClientBuilderTransform());
    }
}
