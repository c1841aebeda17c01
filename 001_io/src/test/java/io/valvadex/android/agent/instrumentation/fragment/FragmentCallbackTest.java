/*
 * Drives a FragmentCallback directly with a plain object in place of a fragment, calling the enter
 * and exit hooks for create, start and resume, and checks that together they give one Created span
 * with screen_name and component_type and seven lifecycle events in order.
 */
package io.valvadex.android.agent.instrumentation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;



import io.valvadex.android.agent.RecordingSpanProcessor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.instrumentation.common.ScreenNameExtractor;
import io.valvadex.android.agent.sdk.TracerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentCallbackTest {

    static class HomeFragment {
    }

    @Test
    public void lifecycleCallsGiveTheFragmentSpanWithItsEvents() {
        RecordingSpanProcessor processor = new RecordingSpanProcessor();
        // The callback gets the app, a TracerProvider feeding the recording processor, the default
        // screen name extractor and a customizer that returns the tracer unchanged.
        FragmentCallback callback = new FragmentCallback(
                RuntimeEnvironment.getApplication(),
                TracerProvider.builder().addSpanProcessor(processor).build(),
                ScreenNameExtractor.DEFAULT, false, tracer -> tracer);
        HomeFragment fragment = new HomeFragment();

        // Each enter and exit pair adds events: create gives pre-attached, attached and created,
        // while start and resume give two each.
        callback.onCreateEnter(fragment);
        callback.onCreateExit(fragment);
        callback.onStartEnter(fragment);
        callback.onStartExit(fragment);
        callback.onResumeEnter(fragment);
        callback.onResumeExit(fragment);

        // The span is read after the resume exit; screen_name is expected to be the class's simple
        // name, HomeFragment.
        Span span = processor.named("Created");
        assertNotNull(span);
        assertEquals("HomeFragment", span.getAttributes().get("screen_name"));
        assertEquals("fragment", span.getAttributes().get("component_type"));
        List<String> events = new ArrayList<>();
        for (Span.Event event : span.getEvents()) {
            events.add(event.getName());
        }
        assertEquals(Arrays.asList("fragmentPreAttached", "fragmentAttached", "fragmentCreated",
                "fragmentPreStarted", "fragmentStarted", "fragmentPreResumed", "fragmentResumed"), events);
    }
}
