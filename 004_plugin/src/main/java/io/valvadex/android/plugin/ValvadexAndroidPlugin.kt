/*
 * Hooks bytecode instrumentation into an Android Gradle build. When applied, it checks that an
 * Android application or library plugin and AGP 8 or newer are present, then creates the
 * "valvadex" extension. For each variant it registers up to five class visitor factories: OkHttp,
 * Volley, HttpURLConnection, Fragment and Activity. Each flag read from the extension decides
 * whether its factory is registered. Those flags are read inside the onVariants callback, which
 * AGP runs after the build script has set the extension values.
 */
package io.valvadex.android.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class ValvadexAndroidPlugin : Plugin<Project> {

    /**
     * Both checks run when the plugin is applied, so the Android plugin must already have been
     * applied earlier in the build script. Otherwise the first check fails even if Android is
     * added later.
     */
    override fun apply(project: Project) {
        // Check if Android plugin is applied
        if (!project.plugins.hasPlugin("com.android.application") &&
            !project.plugins.hasPlugin("com.android.library")) {
            throw IllegalStateException("ValvaDex plugin requires Android application or library plugin")
        }

        // Create ValvaDex extension
        val extension = project.extensions.create("valvadex", ValvadexExtension::class.java)

        // Get AndroidComponentsExtension
        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)

        // Check AGP version
        val agpVersion = androidComponents.pluginVersion
        // Only the major number is compared: 7.4.2 gives 7 and is rejected, while 8.0.0 and 8.1.0
        // both pass.
        val majorVersion = agpVersion.major

        if (majorVersion < 8) {
            throw IllegalStateException(
                "ValvaDex plugin 2.0 requires AGP 8.0 or higher. " +
                "Current AGP version: $agpVersion"
            )
        }

        project.logger.lifecycle("ValvaDex Android Plugin: Applying instrumentation for AGP $agpVersion")

        // Apply instrumentation to all variants
        androidComponents.onVariants(androidComponents.selector().all()) { variant ->
            val variantName = variant.name

            // Register OkHttp instrumentation if enabled
            if (extension.instrumentOkHttp.getOrElse(true)) {
                // InstrumentationScope.ALL transforms classes from dependency libraries as well as
                // the project's own classes. The invalidate parameter is set to a fixed 1L, which
                // is the same for every variant and every build.
                variant.instrumentation.transformClassesWith(
                    OkHttpInstrumentationClassVisitorFactory::class.java,
                    InstrumentationScope.ALL
                ) { params ->
                    params.invalidate.set(project.provider { 1L })
                }
                // Per-variant messages use info level, so they appear only with --info. The single
                // AGP message above uses lifecycle level and always shows.
                project.logger.info("ValvaDex: Registered OkHttp instrumentation for variant: $variantName")
            }

            // Register Volley instrumentation if enabled
            if (extension.instrumentVolley.getOrElse(true)) {
                // Same registration pattern as OkHttp, gated by its own flag; getOrElse(true)
                // matches the extension's convention, so an unset flag enables it.
                variant.instrumentation.transformClassesWith(
                    VolleyInstrumentationClassVisitorFactory::class.java,
                    InstrumentationScope.ALL
                ) { params ->
                    params.invalidate.set(project.provider { 1L })
                }
                project.logger.info("ValvaDex: Registered Volley instrumentation for variant: $variantName")
            }

            // Register HttpURLConnection instrumentation if enabled
            if (extension.instrumentHttpUrlConnection.getOrElse(true)) {
                variant.instrumentation.transformClassesWith(
                    HttpUrlConnectionInstrumentationClassVisitorFactory::class.java,
                    InstrumentationScope.ALL
                ) { params ->
                    params.invalidate.set(project.provider { 1L })
                }
                project.logger.info("ValvaDex: Registered HttpURLConnection instrumentation for variant: $variantName")
            }

            // Register Fragment instrumentation if enabled
            if (extension.instrumentFragment.getOrElse(true)) {
                // Registration order here sets the order the transforms are added to the variant.
                variant.instrumentation.transformClassesWith(
                    FragmentInstrumentationClassVisitorFactory::class.java,
                    InstrumentationScope.ALL
                ) { params ->
                    params.invalidate.set(project.provider { 1L })
                }
                project.logger.info("ValvaDex: Registered Fragment instrumentation for variant: $variantName")
            }

            // Register Activity instrumentation if enabled
            if (extension.instrumentActivity.getOrElse(true)) {
                variant.instrumentation.transformClassesWith(
                    ActivityInstrumentationClassVisitorFactory::class.java,
                    InstrumentationScope.ALL
                ) { params ->
                    params.invalidate.set(project.provider { 1L })
                }
                project.logger.info("ValvaDex: Registered Activity instrumentation for variant: $variantName")
            }
        }
    }
}
