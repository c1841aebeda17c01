/*
 * Drives Robolectric activities through lifecycle transitions with
 * ActivityLifecycleInstrumentation installed on a RecordingSdk and checks the spans it ends: one
 * per phase, named Created, Paused, Stopped, Started and Destroyed, with screen_name and
 * component_type; the previous screen on a new screen's Created span; and one AppStart span that
 * parents the first Created span of a foreground start. Each test gets a new global SDK and
 * installs the instrumentation again on that test's Application.
 */
package io.valvadex.android.agent.instrumentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleInstrumentationTest {

    public static class HomeActivity extends Activity {
    }

    public static class DetailActivity extends Activity {
    }

    private RecordingSdk recording;

    @Before
    public void install() {
        recording = new RecordingSdk();
        // The service keeps the first Application; each test has its own.
        VisibleScreenService.INSTANCE = null;
        new ActivityLifecycleInstrumentation().install(RuntimeEnvironment.getApplication(), recording.sdk);
    }

    @Test
    public void activitiesGiveTheirLifecycleSpansAndThePreviousScreen() {
        // setup() runs create, start and resume, so home's Created span ends before it pauses.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause();
        // detail is created while home is paused but not yet stopped, the order seen when one
        // activity opens another.
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
        home.stop();
        detail.pause();
        // restart() then resume() brings home back and gives the only Started span read below.
        home.restart().resume();
        detail.stop().destroy();

        List<Span> created = recording.ended("Created");
        // Only the two creations end Created spans; home's restart adds none.
        assertEquals(2, created.size());
        assertEquals("HomeActivity", created.get(0).getAttributes().get("screen_name"));
        assertEquals("activity", created.get(0).getAttributes().get("component_type"));
        Span detailCreated = created.get(1);
        assertEquals("DetailActivity", detailCreated.getAttributes().get("screen_name"));
        // last_screen_name holds the screen shown before, HomeActivity here.
        assertEquals("HomeActivity", detailCreated.getAttributes().get("last_screen_name"));
        // The Created span also carries the activityResumed event, so it covers the path from
        // create to resume.
        assertTrue(detailCreated.getEvents().stream().anyMatch(e -> e.getName().equals("activityResumed")));

        // Each activity pauses once and stops once, giving two spans of each name.
        assertEquals(2, recording.ended("Paused").size());
        assertEquals(2, recording.ended("Stopped").size());
        Span restarted = recording.ended("Started").get(0);
        assertEquals("HomeActivity", restarted.getAttributes().get("screen_name"));
        assertEquals("DetailActivity", recording.ended("Destroyed").get(0).getAttributes().get("screen_name"));
    }

    @Test
    public void theFirstActivityEndsOneAppStartSpanThatParentsItsCreation() {
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Robolectric.buildActivity(DetailActivity.class).setup();

        List<Span> appStart = recording.ended("AppStart");
        assertEquals(1, appStart.size());
        Span span = appStart.get(0);
        // The start may lie up to 60 seconds before the test began, so it is not taken from when
        // the activity was built; the end falls between that start and now.
        assertTrue(span.getStartEpochMillis() >= before - 60_000 && span.getStartEpochMillis() <= before);
        assertTrue(span.getEndEpochMillis() >= span.getStartEpochMillis());
        assertTrue(span.getEndEpochMillis() <= System.currentTimeMillis());

        List<Span> created = recording.ended("Created");
        // The first Created span is a child of AppStart in the same trace; the second activity's
        // Created span has no parent.
        assertEquals(span.getSpanId(), created.get(0).getParentSpanId());
        assertEquals(span.getTraceId(), created.get(0).getTraceId());
        assertEquals(null, created.get(1).getParentSpanId());
    }

    @Test
    public void aBackgroundStartReportsNoAppStart() {
        // Idling the main looper before any activity exists is expected to make the start count as
        // background, so no AppStart span ends.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(HomeActivity.class).setup();

        assertTrue(recording.ended("AppStart").isEmpty());
        assertEquals(null, recording.ended("Created").get(0).getParentSpanId());
    }
}
