/*
 * Sets up a Gradle plugin that registers class instrumentation on Android builds, picking each
 * transform from a boolean flag on the "valvadex" extension. It reads the Android Gradle Plugin
 * major version and takes one of two paths. Below 8 it registers legacy Transform objects on
 * BaseExtension after the project has been evaluated. From 8 on it hooks
 * AndroidComponentsExtension and, for each variant, registers the matching visitor factories. On
 * both paths isEnabled gates every registration.
 */
package io.valvadex.android.plugin

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.BaseExtension
import com.android.builder.model.Version

import io.valvadex.android.plugin.fragment.legacy.FragmentTransform
import io.valvadex.android.plugin.fragment.visitor.FragmentVisitorFactory
import io.valvadex.android.plugin.httpclient.legacy.HttpClientBuilderTransform
import io.valvadex.android.plugin.httpclient.visitor.HttpClientVisitorFactory
import io.valvadex.android.plugin.httpurlconnection.legacy.HttpUrlConnectionTransform
import io.valvadex.android.plugin.httpurlconnection.visitor.HttpUrlConnectionVisitorFactory
import io.valvadex.android.plugin.okhttp.legacy.OkHttpClientBuilderTransform
import io.valvadex.android.plugin.okhttp.visitor.OkHttpVisitorFactory
import io.valvadex.android.plugin.stacktrace.legacy.CallStackTraceTransform
import io.valvadex.android.plugin.stacktrace.visitor.CallStackTraceVisitorFactory
import io.valvadex.android.plugin.volley.legacy.VolleyTransform
import io.valvadex.android.plugin.volley.visitor.VolleyVisitorFactory

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Gradle creates the plugin and calls apply once for each project the plugin is applied to.
 */
class ValvadexAndroidPlugin : Plugin<Project> {

    /**
     * The extension must be created before the version branch, because both paths read its flags
     * later.
     */
    override fun apply(project: Project) {
        // "valvadex" is the name of the build script block. It is created in apply so that it exists
        // before the script configures it.
        val config = project.extensions.create("valvadex", ValvadexConfigExtension::class.java)

        // The version comes from the AGP on the build classpath, not from anything the project
        // declares.
        val agpVersionStr = Version.ANDROID_GRADLE_PLUGIN_VERSION
        // For "8.1.0", substringBefore gives "8", so the major is 8. A string with no parsable
        // leading number gives 0, which sends the build down the legacy path.
        val agpMajor = agpVersionStr.substringBefore('.').toIntOrNull() ?: 0

        // This only logs a warning. Any major below 7, including the fallback 0, still continues
        // into the legacy branch.
        if (agpMajor < 7) {
            project.logger.warn("[Valvadex] ⚠ AGP ${agpVersionStr} is deprecated and unsupported, but will proceed with legacy Transform.")
        }

        // afterEvaluate defers the work until the build script has run, so the flags read here
        // hold the user's settings rather than the extension defaults.
        if (agpMajor < 8) {
            // Legacy Transform 방식 (AGP 8 미만, BaseExtension 사용)
            project.afterEvaluate {
                // When disabled, no transform is registered, and the summary log at the end is
                // skipped too.
                if (!config.isEnabled) {
                    project.logger.lifecycle("[Valvadex] Plugin is disabled")
                    return@afterEvaluate
                }

                // getByType throws if no Android plugin has added BaseExtension by the time
                // evaluation ends.
                val android = project.extensions.getByType(BaseExtension::class.java)

                // Each flag is checked on its own, so any mix of transforms can be registered,
                // including none.
                if (config.isFragment) {
                    android.registerTransform(FragmentTransform())
                    project.logger.lifecycle("[Valvadex] Fragment Transform registered")
                }
                if (config.isHttpclient) {
                    android.registerTransform(HttpClientBuilderTransform())
                    project.logger.lifecycle("[Valvadex] HttpClient Transform registered")
                }
                if (config.isOkhttp) {
                    // This is the only legacy transform that is given the project logger.
                    android.registerTransform(OkHttpClientBuilderTransform(project.logger))
                    project.logger.lifecycle("[Valvadex] OkHttp Transform registered")
                }
                if (config.isHttpurlconnection) {
                    android.registerTransform(HttpUrlConnectionTransform())
                    project.logger.lifecycle("[Valvadex] HttpURLConnection Transform registered")
                }
                if (config.isVolley) {
                    android.registerTransform(VolleyTransform())
                    project.logger.lifecycle("[Valvadex] Volley Transform registered")
                }
                if (config.isCallstacktrace) {
                    android.registerTransform(CallStackTraceTransform())
                    project.logger.lifecycle("[Valvadex] CallStackTrace Transform registered (DEBUG MODE)")
                }

                project.logger.lifecycle("[Valvadex] AGP ${agpVersionStr}: Legacy transforms registered")
            }
        } else {
            // AGP 8 이상: afterEvaluate 없이 즉시 등록
            project.logger.lifecycle("[Valvadex] ▶▶▶ ValvadexAndroidPlugin applied for AGP $agpVersionStr!")

            // AndroidComponentsExtension은 android 플러그인이 적용된 후에만 사용 가능
            val androidComponents = project.extensions.findByType(AndroidComponentsExtension::class.java)

            // AndroidComponentsExtension exists only once an Android plugin has been applied.
            // withId runs its action right away if that plugin is already present, otherwise when
            // it gets applied later. This covers valvadex being declared before the Android plugin.
            if (androidComponents == null) {
                // android 플러그인이 아직 적용되지 않았으면 plugin applied 콜백에서 등록
                project.plugins.withId("com.android.application") {
                    // If more than one of these three plugin ids is applied,
                    // configureAndroidComponents runs once per matching id.
                    configureAndroidComponents(project, config)
                }
                project.plugins.withId("com.android.library") {
                    configureAndroidComponents(project, config)
                }
                project.plugins.withId("com.android.dynamic-feature") {
                    configureAndroidComponents(project, config)
                }
            } else {
                // The Android plugin is already present, so the callbacks are registered at once.
                configureAndroidComponents(project, config)
            }
        }
    }

    /**
     * Callers reach this only after an Android plugin is known to be applied. The throw covers the
     * case where the extension is still missing.
     */
    private fun configureAndroidComponents(project: Project, config: ValvadexConfigExtension) {
        val androidComponents = project.extensions.findByType(AndroidComponentsExtension::class.java)
            ?: throw IllegalStateException("[Valvadex] AndroidComponentsExtension not found")

        project.logger.lifecycle("[Valvadex] Configuring AndroidComponents for AGP 8.x")

        // Here the config flags are only logged; onVariants below reads them to choose the
        // factories, as the legacy path does.
        androidComponents.finalizeDsl { _ ->
            project.logger.lifecycle("[Valvadex] finalizeDsl - checking configuration")
            project.logger.lifecycle("[Valvadex] - isEnabled: ${config.isEnabled}")
            project.logger.lifecycle("[Valvadex] - fragment: ${config.isFragment}")
            project.logger.lifecycle("[Valvadex] - okhttp: ${config.isOkhttp}")
            project.logger.lifecycle("[Valvadex] - httpurlconnection: ${config.isHttpurlconnection}")
            project.logger.lifecycle("[Valvadex] - httpclient: ${config.isHttpclient}")
            project.logger.lifecycle("[Valvadex] - volley: ${config.isVolley}")
            project.logger.lifecycle("[Valvadex] - callstacktrace: ${config.isCallstacktrace}")
        }

        // This only logs each variant builder's name and changes nothing on it.
        androidComponents.beforeVariants { variantBuilder ->
            project.logger.lifecycle("[Valvadex] beforeVariants - ${variantBuilder.name}")
        }


        // selector().all() matches every variant. The flags are read when each variant is
        // configured, which comes after the DSL has been finalized, so build-script values are
        // visible.
        androidComponents.onVariants(androidComponents.selector().all()) { variant ->
            project.logger.lifecycle("[Valvadex] Configuring variant: ${variant.name}")
            // An early return for a disabled plugin also skips setting the frames computation mode
            // for that variant.
            if (!config.isEnabled) {
                project.logger.lifecycle("[Valvadex] Plugin is disabled")
                return@onVariants
            }

            // 플래그가 켜진 visitor factory만 등록, as on the legacy path

            // Fragment
            if (config.isFragment) {
                // InstrumentationScope.PROJECT limits the visitor to the project's own classes,
                // leaving dependency jars untouched. The empty block sets no parameters on the
                // factory.
                variant.instrumentation.transformClassesWith(
                    FragmentVisitorFactory::class.java,
                    InstrumentationScope.PROJECT
                ) {}
            }

            // HttpClient (Apache)
            if (config.isHttpclient) {
                variant.instrumentation.transformClassesWith(
                    HttpClientVisitorFactory::class.java,
                    InstrumentationScope.PROJECT
                ) {}
            }

            // OkHttp
            if (config.isOkhttp) {
                variant.instrumentation.transformClassesWith(
                    OkHttpVisitorFactory::class.java,
                    InstrumentationScope.PROJECT
                ) {}
            }

            // HttpURLConnection
            if (config.isHttpurlconnection) {
                variant.instrumentation.transformClassesWith(
                    HttpUrlConnectionVisitorFactory::class.java,
                    InstrumentationScope.PROJECT
                ) {}
            }

            // Volley
            if (config.isVolley) {
                variant.instrumentation.transformClassesWith(
                    VolleyVisitorFactory::class.java,
                    InstrumentationScope.PROJECT
                ) {}
            }

            // Call stack tracing, only when the flag is set, as on the legacy path
            if (config.isCallstacktrace) {
                variant.instrumentation.transformClassesWith(
                    CallStackTraceVisitorFactory::class.java,
                    InstrumentationScope.PROJECT
                ) {}
            }

            // Stack map frames are recomputed only for classes that a registered visitor actually
            // changed. This runs for every enabled variant, even when no flag is set.
            variant.instrumentation.setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES
            )
            // This message is logged whether or not any factory was registered for the variant.
            project.logger.lifecycle("[Valvadex] AGP 8.x: Selected visitor factories registered for variant ${variant.name}")
        }
    }
}
