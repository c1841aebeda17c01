/*
 * Installs FragmentLifecycleInstrumentation with lifecycle spans enabled and a tracer customizer,
 * then reads FragmentCallback.INSTANCE, which the install is expected to set, and drives it from
 * create through destroy. The end order shows the spans Created, Paused, ViewDestroyed and
 * Destroyed, and the customizer's attribute on the first span shows spans are built through the
 * wrapped tracer.
 */
package io.valvadex.android.agent.instrumentation.fragment;

import static org.junit.Assert.assertEquals;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanBuilder;
import io.valvadex.android.agent.api.Tracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentLifecycleInstrumentationTest {

    static class SettingsFragment {
    }

    private static List<String> names(List<Span> spans) {
        List<String> names = new ArrayList<>();
        for (Span span : spans) {
            names.add(span.getName());
        }
        return names;
    }

    @Test
    public void withLifecycleSpansOnPauseToDetachGiveTheirSpansThroughTheCustomizedTracer() {
        RecordingSdk recording = new RecordingSdk();
        new FragmentLifecycleInstrumentation().setLifecycleSpanEnabled(true)
                .setTracerCustomizer(tracer -> new Tracer() {
                    public Span startSpan(String name) { return tracer.startSpan(name); }
                    public void endSpan(Span span) { tracer.endSpan(span); }
                    public SpanBuilder spanBuilder(String name) {
                        return tracer.spanBuilder(name).setAttribute("team", "settings");
                    }
                })
                .install(RuntimeEnvironment.getApplication(), recording.sdk);
        FragmentCallback callback = FragmentCallback.INSTANCE;
        SettingsFragment fragment = new SettingsFragment();

        callback.onCreateEnter(fragment);
        // The create enter goes straight to the resume exit, and the Created span still ends first
        // in the list.
        callback.onResumeExit(fragment);
        callback.onPauseEnter(fragment);
        callback.onPauseExit(fragment);
        // No Stopped span is expected; the stop and destroy hooks lead to ViewDestroyed and
        // Destroyed.
        callback.onStopEnter(fragment);
        callback.onStopExit(fragment);
        callback.onDestroyEnter(fragment);
        callback.onDestroyExit(fragment);

        assertEquals(Arrays.asList("Created", "Paused", "ViewDestroyed", "Destroyed"), names(recording.spans.ended));
        Span destroyed = recording.spans.ended.get(3);
        assertEquals("SettingsFragment", destroyed.getAttributes().get("screen_name"));
        assertEquals("settings", recording.spans.ended.get(0).getAttributes().get("team"));
        // Destroyed carries two events, the second of them fragmentDetached.
        assertEquals(2, destroyed.getEvents().size());
        assertEquals("fragmentDetached", destroyed.getEvents().get(1).getName());
    }
}
