/*
 * Configures and installs fragment tracing. Fluent setters store the screen-name extractor, the
 * tracer customizer and the lifecycle-span flag. install builds the shared FragmentCallback from
 * those values and registers an activity-lifecycle listener around it. A setter only takes effect
 * if it is called before install, because install reads the values at that moment.
 */
package io.valvadex.android.agent.instrumentation.fragment;

import android.app.Application;

import io.valvadex.android.agent.instrumentation.common.ScreenNameExtractor;
import io.valvadex.android.agent.instrumentation.common.TracerCustomizer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;
import io.valvadex.android.agent.sdk.TracerProvider;

public class FragmentLifecycleInstrumentation implements AndroidInstrumentation {

    private ScreenNameExtractor screenNameExtractor = ScreenNameExtractor.DEFAULT;
    /**
     * The default customizer returns the tracer unchanged. Lifecycle spans default to off, so the
     * pause-to-detach hooks do nothing unless enabled.
     */
    private TracerCustomizer tracerCustomizer = tracer -> tracer;
    private boolean lifecycleSpanEnabled = false;

    public FragmentLifecycleInstrumentation setTracerCustomizer(TracerCustomizer customizer) {
        this.tracerCustomizer = customizer;
        return this;
    }

    public FragmentLifecycleInstrumentation setScreenNameExtractor(ScreenNameExtractor extractor) {
        this.screenNameExtractor = extractor;
        return this;
    }

    public FragmentLifecycleInstrumentation setLifecycleSpanEnabled(boolean enabled) {
        this.lifecycleSpanEnabled = enabled;
        return this;
    }

    @Override
    public void install(Application application, TelemetrySdk telemetrySdk) {
        application.registerActivityLifecycleCallbacks(
                buildFragmentCallbacks(application, telemetrySdk)
        );
    }

    /**
     * Builds ActivityLifecycleCallbacks for Fragment lifecycle tracking.
     * <p>
     * Uses reflection-based approach to support AndroidX Fragment for FragmentActivity.
     *
     * @param application Application
     * @param telemetrySdk TelemetrySdk
     * @return ActivityLifecycleCallbacks with Fragment tracking support
     */
    private Application.ActivityLifecycleCallbacks buildFragmentCallbacks(Application application, TelemetrySdk telemetrySdk) {
        VisibleScreenService service = VisibleScreenService.create(application);
        service.start();
        TracerProvider tracerProvider = telemetrySdk.getTracerProvider();

        // init must run before the next line reads INSTANCE. A second install replaces INSTANCE,
        // while the listener registered earlier keeps its reference to the older callback.
        FragmentCallback.init(application, tracerProvider, screenNameExtractor, lifecycleSpanEnabled, tracerCustomizer);
        return new FragmentActivityCallbacks(FragmentCallback.INSTANCE);
    }
}
