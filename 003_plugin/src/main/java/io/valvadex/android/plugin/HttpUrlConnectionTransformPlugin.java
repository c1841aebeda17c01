/*
 * Registers the HttpURLConnection bytecode transform only once the Android application plugin is
 * present: withType(AppPlugin) runs the callback for an app plugin already applied and for one
 * applied later, so the order in which the two plugins are applied does not matter here.
 */
package io.valvadex.android.plugin;

import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;

import io.valvadex.android.plugin.httpurlconnection.legacy.HttpUrlConnectionTransform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class HttpUrlConnectionTransformPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        project.getPlugins().withType(AppPlugin.class, plugin -> {
            BaseExtension android = project.getExtensions().findByType(BaseExtension.class);
            if (android == null) {
                throw new IllegalStateException("Android plugin not found; okhttp-transform requires an Android project.");
            }
            android.registerTransform(new HttpUrlConnectionTransform());
            // Logged from inside the callback, so the message appears only when registration
            // actually happened.
            project.getLogger().lifecycle("[HttpUrlConnTransform] Registered");
        });
    }
}
