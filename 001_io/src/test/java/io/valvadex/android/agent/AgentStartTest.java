/*
 * Starts the agent through its builder against a local CollectorServer and checks what a build
 * leaves behind: the agent held by ValvadexAgentHolder, a FragmentCallback instance, wrapped
 * HttpURLConnections, activity spans reaching the collector, and a user_id in the global meta. A
 * collector is started before each test and stopped after it, so each test's builds send to their
 * own server.
 */
package io.valvadex.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;


import io.valvadex.android.agent.instrumentation.common.GlobalMetaProvider;
import io.valvadex.android.agent.instrumentation.fragment.FragmentCallback;
import io.valvadex.android.agent.instrumentation.httpurlconnection.HttpUrlConnectionInstrumentation;
import io.valvadex.stubs.CollectorServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {

    public static class MainActivity extends Activity {
    }

    private CollectorServer collector;

    @Before
    public void startCollector() throws Exception {
        collector = new CollectorServer(0);
        collector.start();
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    @Test
    public void buildInstallsTheInstrumentationsAndAnActivityGivesItsSpans() throws Exception {
        // Only a project key and the collector's base URL are set; the result is expected to be
        // the same object the holder returns.
        ValvadexAgent agent = ValvadexAgent.Builder.newBuilder()
                .setProjectKey("key")
                .setServerUrl(collector.baseUrl())
                .build(RuntimeEnvironment.getApplication());

        assertNotNull(agent);
        assertSame(agent, ValvadexAgentHolder.getValvadexAgent());
        assertNotNull(FragmentCallback.INSTANCE);
        HttpURLConnection plain = (HttpURLConnection) new URL(collector.baseUrl()).openConnection();
        // Getting a different object back from wrap shows the HttpURLConnection instrumentation is
        // active once build returns.
        assertNotSame(plain, HttpUrlConnectionInstrumentation.wrap(plain));

        // setup() takes the activity through create, start and resume, which should produce a
        // Created span named after the class.
        Robolectric.buildActivity(MainActivity.class).setup();

        // Spans reach the collector on the agent's own schedule, so await waits up to 20_000 ms
        // for an item with that name; assertNotNull fails the test if none came.
        CollectorServer.Item created = collector.await(item -> item.name.equals("Created"), 20_000);
        assertNotNull(created);
        assertEquals("MainActivity", created.attributes.get("screen_name"));
        assertEquals("activity", created.attributes.get("component_type"));
        assertNotNull(collector.await(item -> item.name.equals("screen-group"), 20_000));
    }

    @Test
    public void theUserIdPersistsAcrossBuildsUnlessOneIsSet() {
        // The same builder is built twice without a user id, and the second build must read back
        // the id the first one made rather than make a new one.
        ValvadexAgent.Builder builder = ValvadexAgent.Builder.newBuilder().setServerUrl(collector.baseUrl());
        builder.build(RuntimeEnvironment.getApplication());
        Object first = GlobalMetaProvider.getCurrentMeta().get("user_id");
        builder.build(RuntimeEnvironment.getApplication());

        assertNotNull(first);
        assertEquals(first, GlobalMetaProvider.getCurrentMeta().get("user_id"));

        // An explicit setUserId replaces the kept id on the next build.
        builder.setUserId("user-42").build(RuntimeEnvironment.getApplication());
        assertEquals("user-42", GlobalMetaProvider.getCurrentMeta().get("user_id"));
    }
}
