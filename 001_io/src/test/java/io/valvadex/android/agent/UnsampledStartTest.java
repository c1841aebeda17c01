/*
 * Checks that a build with sampling set to 0 returns null and installs nothing: the holder reports
 * not initialized, no global OpenTelemetry is set and FragmentCallback.INSTANCE stays null.
 */
package io.valvadex.android.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.valvadex.android.agent.instrumentation.fragment.FragmentCallback;
import io.valvadex.android.agent.sdk.OpenTelemetry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnsampledStartTest {

    @Test
    public void anUnsampledSessionBuildsNoAgentAndInstallsNothing() {
        ValvadexAgent agent = ValvadexAgent.Builder.newBuilder()
                .setServerUrl("http://127.0.0.1:9")
                .setSampling(0)
                .build(RuntimeEnvironment.getApplication());

        assertNull(agent);
        assertFalse(ValvadexAgentHolder.isInitialized());
        assertNull(OpenTelemetry.getGlobal());
        assertNull(FragmentCallback.INSTANCE);
    }
}
