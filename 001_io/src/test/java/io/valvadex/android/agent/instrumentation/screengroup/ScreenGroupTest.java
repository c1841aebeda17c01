/*
 * Checks ScreenGroupManager and ScreenGroupTracker. Tasks open a screen-group span that ends when
 * the last task ends, unless a close delay or an active chain keeps it open. An activity's resume,
 * pause and destroy give a user-screen-group span. The manager is a singleton shared by all tests;
 * each test installs the instrumentation with a fresh RecordingSdk, and the close delay is reset
 * afterwards.
 */
package io.valvadex.android.agent.instrumentation.screengroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenGroupTest {

    private RecordingSdk recording;
    private final ScreenGroupManager manager = ScreenGroupManager.getInstance();

    @Before
    public void install() {
        recording = new RecordingSdk();
        new ScreenGroupInstrumentation().install(RuntimeEnvironment.getApplication(), recording.sdk);
    }

    @After
    public void noDelay() {
        // Resets the static delay so the next test closes groups at once.
        ScreenGroupManager.setCloseDelaySeconds(0);
    }

    @Test
    public void aTaskGivesItsSpanInsideTheScreenGroupSpan() {
        manager.startTask("HomeActivity", null, "taskA");
        manager.endTask("taskA");

        Span group = recording.ended("screen-group").get(0);
        assertEquals("1", String.valueOf(group.getAttributes().get("total_tasks")));
        // The task span ends before the group, so it is first in the list.
        Span task = recording.spans.ended.get(0);
        assertEquals("taskA", task.getAttributes().get("task_id"));
        // The task span points at its group through r_mcaller, which holds the group's trace id.
        assertEquals(group.getTraceId(), task.getAttributes().get("r_mcaller"));
        assertTrue(group.getEvents().stream().anyMatch(e -> "taskA".equals(e.getAttributes().get("task_id"))));
    }

    @Test
    public void aDelayedCloseKeepsTheGroupForTheNextTask() throws Exception {
        ScreenGroupManager.setCloseDelaySeconds(3);
        manager.startTask("HomeActivity", null, "taskA");
        manager.endTask("taskA");
        manager.startTask("DetailActivity", null, "taskB");
        manager.endTask("taskB");
        // Both tasks ended within the delay, so the group is still open and will count both.
        assertTrue(recording.ended("screen-group").isEmpty());

        // The close timer runs on Robolectric's clock, which moves as the main looper idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Eventually.holds(() -> !recording.ended("screen-group").isEmpty()));
        // The value is compared as text, so the check holds whether total_tasks is stored as a
        // number or a string.
        assertEquals("2", String.valueOf(recording.ended("screen-group").get(0).getAttributes().get("total_tasks")));
    }

    @Test
    public void aChainHoldsTheGroupOpenUntilItEnds() {
        manager.startTask("HomeActivity", null, "taskA");
        ChainView.getInstance().startChain("LoadingChain", "chainA");
        manager.endTask("taskA");
        // The chain outlives its task, and the group waits for the chain to end.
        assertTrue(ChainView.getInstance().isChainActive());
        assertTrue(recording.ended("screen-group").isEmpty());

        ChainView.getInstance().endChain("chainA");
        assertEquals(1, recording.ended("screen-group").size());
    }

    @Test
    public void anActivityFlowGivesAUserScreenGroupWhenTheActivityIsDestroyed() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The tracker must have a tracer before the activity callbacks run.
        ScreenGroupTracker.initialize(recording.sdk.getTracerProvider().getTracer());

        ScreenGroupTracker.onActivityResumed(activity, "com.example.CartActivity");
        ScreenGroupTracker.onActivityPausing(activity, "com.example.CartActivity");
        ScreenGroupTracker.onActivityDestroyed(activity, "com.example.CartActivity");

        Span flow = recording.ended("user-screen-group").get(0);
        // The group name is the activity's simple class name followed by Flow.
        assertEquals("CartActivityFlow", flow.getAttributes().get("group_name"));
        assertEquals("1", String.valueOf(flow.getAttributes().get("total_tasks")));
    }
}
