/*
 * Checks that NetworkInstrumentation reads the active network at install and keeps it current
 * through ConnectivityManager callbacks. It also checks that NetworkExtractor copies that state
 * onto spans in onStart and onto log records in onCreate. A fresh NetworkExtractor is made for
 * each read, so the state it reports is shared rather than held per extractor. The shadowed
 * ConnectivityManager supplies the capabilities, and the test invokes each registered callback
 * itself to simulate changes.
 */
package io.valvadex.android.agent.instrumentation.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Span;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkInstrumentationTest {

    /**
     * Builds capabilities with internet access, one transport type and a downstream bandwidth in
     * kbps.
     */
    private static NetworkCapabilities capabilities(int transport, int downstreamKbps) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(downstreamKbps);
        return caps;
    }

    @Test
    public void theNetworkStateReachesSpansAndLogsAndFollowsChanges() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is set before install, so the first read sees Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(),
                capabilities(NetworkCapabilities.TRANSPORT_WIFI, 0));

        new NetworkInstrumentation().install(RuntimeEnvironment.getApplication(), new RecordingSdk().sdk);
        Span span = new Span("op", "t", "s", null);
        new NetworkExtractor().onStart(span);

        assertEquals("ONLINE", span.getAttributes().get("network_state"));
        assertEquals("WIFI", span.getAttributes().get("network_connection_type"));
        // Wi-Fi gives no subtype attribute at all.
        assertFalse(span.getAttributes().containsKey("network_subtype"));

        // A 50,000 kbps cellular link is reported as the 4G subtype.
        NetworkCapabilities cellular = capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, 50_000);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), cellular);
        }
        // The record is built after the callbacks, so it reflects the switch to cellular.
        LogRecord record = new LogRecord("log", 1L, null);
        new NetworkExtractor().onCreate(record);

        assertEquals("CELLULAR", record.getAttributes().get("network_connection_type"));
        assertEquals("4G", record.getAttributes().get("network_subtype"));

        // Wi-Fi is lost while cellular is already the active network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Network 7 is not the active network, so losing it must leave the state online and
            // cellular.
            callback.onLost(ShadowNetwork.newInstance(7));
        }
        LogRecord afterLoss = new LogRecord("log", 2L, null);
        new NetworkExtractor().onCreate(afterLoss);
        assertEquals("ONLINE", afterLoss.getAttributes().get("network_state"));
        assertEquals("CELLULAR", afterLoss.getAttributes().get("network_connection_type"));
    }
}
