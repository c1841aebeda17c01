package io.valvadex.android.plugin

import org.gradle.api.provider.Property

abstract class ValvadexExtension {

    /**
     * Enable OkHttp instrumentation
     * Default: true
     */
    abstract val instrumentOkHttp: Property<Boolean>

    /**
     * Enable Volley instrumentation
     * Default: true
     */
    abstract val instrumentVolley: Property<Boolean>

    /**
     * Enable HttpURLConnection instrumentation
     * Default: true
     */
    abstract val instrumentHttpUrlConnection: Property<Boolean>

    /**
     * Enable Fragment instrumentation
     * Default: true
     */
    abstract val instrumentFragment: Property<Boolean>

    /**
     * Enable Activity instrumentation
     * Default: true
     */
    abstract val instrumentActivity: Property<Boolean>

    /**
     * Gradle generates the property implementations when extensions.create instantiates this
     * class, so they already exist here. A convention applies only while the user sets no value.
     */
    init {
        instrumentOkHttp.convention(true)
        instrumentVolley.convention(true)
        instrumentHttpUrlConnection.convention(true)
        instrumentFragment.convention(true)
        instrumentActivity.convention(true)
    }
}
