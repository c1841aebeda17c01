/*
 * Runs the WebView bridge against a local CollectorServer, to which each test's freshly built
 * agent sends its data. setupWebView registers a JavaScript interface named "valvadexBridge" and
 * installs a ValvadexWebViewClient. The page callbacks and the JavaScript calls then lead to items
 * that the collector receives. The second test checks that wrapWebViewClient passes
 * shouldOverrideUrlLoading to whichever form the app's client overrides.
 */
package io.valvadex.android.agent.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valvadex.android.agent.ValvadexAgent;
import io.valvadex.stubs.CollectorServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvadexWebviewBridgeTest {

    private CollectorServer collector;

    @Before
    public void startAgent() throws Exception {
        // Each test gets its own collector and a newly built agent pointed at its base URL;
        // stopCollector shuts the collector down after the test.
        collector = new CollectorServer(0);
        collector.start();
        ValvadexAgent.Builder.newBuilder().setServerUrl(collector.baseUrl()).build(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    /** Calls a method of the bridge object the way the page's JavaScript does. */
    private static void callFromJs(Object js, String method, String... args) throws Exception {
        // Looks the method up by name and by as many String parameters as there are arguments, the
        // way JavaScript passes strings; setAccessible avoids an IllegalAccessException if the
        // object's class is not public.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = js.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(js, (Object[]) args);
    }

    @Test
    public void aBridgedWebViewTracesItsPagesItsJsSpansAndPostsItsData() throws Exception {
        ValvadexWebviewBridge bridge = new ValvadexWebviewBridge(RuntimeEnvironment.getApplication());
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        bridge.setupWebView(webView, new WebViewClient());
        // Robolectric's shadow returns the object registered under that name, so null would mean
        // setupWebView registered nothing.
        Object js = shadowOf(webView).getJavascriptInterface("valvadexBridge");
        assertNotNull(js);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client instanceof ValvadexWebViewClient);

        String page = "https://shop.example.test/cart";
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        // Lets the main looper run 200 ms of posted work; after that, the private activeTaskIds
        // map, read by reflection, must be empty, meaning the page's task has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Field active = ValvadexWebviewBridge.class.getDeclaredField("activeTaskIds");
        active.setAccessible(true);
        assertTrue(((Map<?, ?>) active.get(bridge)).isEmpty());

        callFromJs(js, "traceStart", "loadCart");
        callFromJs(js, "traceEnd", "loadCart");
        // event takes a JSON string plus a second id argument.
        callFromJs(js, "event", "{\"type\":\"click\"}", "mtid-1");

        // await waits up to the given timeout for a matching item; the event is the item posted to
        // the "/m/event" path.
        CollectorServer.Item posted = collector.await(i -> i.path.equals("/m/event"), 20_000);
        assertNotNull(posted);
        assertNotNull(collector.await(i -> i.name.equals("screen-group"), 20_000));
        // The page's own task is found by its screen_name, which is the page URL, together with
        // component_type "webview".
        CollectorServer.Item pageTask = collector.await(i -> page.equals(i.attributes.get("screen_name"))
                && "webview".equals(i.attributes.get("component_type")), 20_000);
        assertNotNull(pageTask);
        assertNotNull(collector.await(i -> i.name.equals("loadCart"), 20_000));
        // Waits half a second for late items, then requires exactly one "loadCart" item, so a
        // start and end pair does not produce duplicates.
        Thread.sleep(500);
        assertEquals(1, collector.items().stream().filter(i -> i.name.equals("loadCart")).count());
    }

    @Test
    public void theAppsClientDecidesANavigationThroughEitherForm() {
        ValvadexWebviewBridge bridge = new ValvadexWebviewBridge(RuntimeEnvironment.getApplication());
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // A stub main-frame GET request to a partner host, with a user gesture and no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://partner.example.test/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };

        // The app's client overrides only the request form, and the wrapper must still reach it.
        WebViewClient byRequest = bridge.wrapWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                return r.getUrl().getHost().startsWith("partner");
            }
        });
        assertTrue(byRequest.shouldOverrideUrlLoading(webView, request));

        WebViewClient byUrl = bridge.wrapWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return url.contains("partner");
            }
        });
        assertTrue(byUrl.shouldOverrideUrlLoading(webView, request));
        // A client that overrides neither form keeps WebViewClient's default of false.
        assertFalse(bridge.wrapWebViewClient(new WebViewClient()).shouldOverrideUrlLoading(webView, request));
    }
}
