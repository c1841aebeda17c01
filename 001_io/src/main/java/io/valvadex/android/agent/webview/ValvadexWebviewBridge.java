/*
 * Connects a WebView's in-page monitoring script to the native agent. Page JavaScript calls
 * methods on an inner object registered on the WebView, and each call either forwards a JSON
 * payload to the collection server, answers a device, session or trace query, or drives the
 * screen-group task that covers a web page. Every payload goes through uploadData, which picks the
 * endpoint under the agent's server URL, rewrites project fields in meta, deflate-compresses the
 * body and posts it on an AsyncTask. routeChange starts a task keyed by a hash of the normalized
 * page URL and records it in activeTaskIds; pageLoad later ends the task found under the same key,
 * and other callbacks attach events to the most recently registered task. A second path batches
 * payloads with addDataToQueue and flushes them from a repeating Handler timer.
 */
package io.valvadex.android.agent.webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valvadex.android.agent.ValvadexAgentHolder;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.core.IdGenerator;
import io.valvadex.android.agent.core.TraceContextUtils;
import io.valvadex.android.agent.instrumentation.common.ActiveSpan;
import io.valvadex.android.agent.instrumentation.common.GlobalMetaProvider;
import io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupManager;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.session.SessionManager;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds the captured User-Agent, the batching queue and the task registry that every
 * callback of the bridge objects it registers shares.
 */
public class ValvadexWebviewBridge {
    private static final WLogger logger = WLoggerFactory.getLogger("ValvadexWebviewBridge");
    /**
     * Used for the package lookup in getAppVersion and for the session and user id queries.
     */
    private Context context;
    private Tracer tracer;
    private ActiveSpan activeSpan;
    /**
     * Holds at most one span per thread: the one last started by traceStart on that thread. The
     * trace queries see it only when they run on that same thread. Because the field is static,
     * every bridge instance shares this slot.
     */
    private static final ThreadLocal<Span> currentSpan = new ThreadLocal<>();
    /**
     * Pending batches keyed by endpoint path. Each value is an open JSON array such as
     * "[{..},{..}" without its closing bracket, which uploadQueuedData adds. Read or change it
     * only while synchronized on the map.
     */
    public Map<String, StringBuilder> apiDataMap = new HashMap<String, StringBuilder>();
    public Handler handler;
    /**
     * Guards against overlapping flushes. It is set and cleared inside the one synchronized block
     * in uploadQueuedData.
     */
    private boolean isUploading = false;

    private boolean webViewGroupStarted = false;
    private String lastPageUrl = null;
 
    /**
     * Kept in registration order (registering a base id again moves it to the end), so the last
     * value is the most recently registered task.
     */
    private final Map<String, String> activeTaskIds =
            Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /**
     * Only stored by the setter and returned by the getter below. Nothing else in this class reads
     * it.
     */
    private volatile String currentBrowserAgentTaskId = null;
    
    /**
     * Captured when the bridge is attached and sent as the User-Agent header on each upload. It is
     * volatile because uploads read it on the AsyncTask worker thread.
     */
    private volatile String webViewUserAgent = null;
    
    /**
     * Set by generateUUID to the id it returns to JavaScript when no screen group exists yet.
     */
    private volatile String tempRMtid = null;
    

    
    /**
     * new Handler() binds to the Looper of the constructing thread, and it throws on a thread
     * without one. Build this object on such a thread, for example the main thread, because the
     * upload timer later runs there.
     */
    public ValvadexWebviewBridge(Context context) {
        this.context = context;
        this.handler = new Handler();

    }
    

    /**
     * Registers the bridge only and leaves the WebView's client unchanged. Page-load tracking
     * still needs wrapWebViewClient or setupWebView.
     */
    @Deprecated
    public void configureWebView(WebView webView) {

        logger.error("\ud83d\udd25\ud83d\udd25\ud83d\udd25 configureWebView() DEFINITELY CALLED! \ud83d\udd25\ud83d\udd25\ud83d\udd25");

        logger.info("configureWebView() called");
        logger.debug("configureWebView() called (debug channel)");

        attachBridgeOnly(webView);

        logger.warning("\u26a0\ufe0f configureWebView() no longer sets WebViewClient automatically. Use wrapWebViewClient() to enable page load tracking.");
        logger.info("\u2139\ufe0f To enable full monitoring, use: webView.setWebViewClient(bridge.wrapWebViewClient(yourClient))");
    }


    public void attachBridgeOnly(WebView webView) {
        // Each attach registers a fresh inner bridge object under a fixed JavaScript name. Per the
        // platform, injected objects appear to page script only after the page is next loaded.
        webView.addJavascriptInterface(new WebViewBridge(), "valvadexBridge");
        logger.info("\u2705 JavaScript bridge 'valvadexBridge' attached to WebView");
        
        logger.error("\ud83d\udd0d [DEBUG] Attempting to extract WebView User-Agent...");
        // The User-Agent is read once here and becomes the header that uploads send. A null or
        // empty result leaves any earlier captured value in place.
        String userAgent = webView.getSettings().getUserAgentString();
        logger.error("\ud83d\udd0d [DEBUG] Raw User-Agent result: " + userAgent);
        if (userAgent != null && !userAgent.isEmpty()) {
            this.webViewUserAgent = userAgent;
            logger.info("\u2705 WebView User-Agent extracted: " + userAgent);
        } else {
            logger.warning("\u26a0\ufe0f WebView User-Agent is null or empty");
        }
        
        logger.info("\u2139\ufe0f Bridge-only mode: WebViewClient not modified. Page load tracking may be limited.");
    }
    

    /**
     * The bridge is registered and the User-Agent captured first, then the caller's client is
     * replaced by the wrapping client. Call this before loading content so the first page load
     * passes through both.
     */
    public void setupWebView(WebView webView, WebViewClient originalWebViewClient) {

        attachBridgeOnly(webView);

        WebViewClient wrappedClient = wrapWebViewClient(originalWebViewClient);

        webView.setWebViewClient(wrappedClient);

        logger.info("\u2705 WebView setup complete with bridge and wrapped WebViewClient");
    }

    /**
     * Returns a new wrapping client built around this bridge and the given client. It touches no
     * WebView, so the caller must install the result with setWebViewClient.
     */
    public WebViewClient wrapWebViewClient(WebViewClient originalClient) {
        return new ValvadexWebViewClient(this, originalClient);
    }
    


    /**
     * The methods marked JavascriptInterface are callable from page script. The platform runs
     * these calls on a WebView background thread rather than the UI thread, so the shared fields
     * they touch are volatile, synchronized or thread-local.
     */
    private class WebViewBridge {
        @JavascriptInterface
        public String generateUUID() {
            logger.info("\ud83d\ude80 generateUUID called - Returning r_mtid only (no task creation)");
            logger.warning("\ud83d\ude80 [BROWSER_AGENT] generateUUID called - Returning r_mtid only");


            // Prefers the id of the screen group that is already open. Null means no group exists
            // yet.
            String rmtid = ScreenGroupManager.getInstance().getCurrentRMtid();


            if (rmtid == null) {
                logger.warning("\u26a0\ufe0f No ScreenGroup exists - Will be created in pageLoad");
                logger.warning("\u26a0\ufe0f [BROWSER_AGENT] No ScreenGroup - Will be created in pageLoad");


                // The fresh id is kept in tempRMtid and returned to the page, but no screen group
                // or task is started here.
                rmtid = IdGenerator.generateId();
                tempRMtid = rmtid;

                logger.info("\ud83d\udcdd Temporary r_mtid created: " + rmtid);
                logger.info("\ud83d\udcdd [BROWSER_AGENT] Temporary r_mtid: " + rmtid);
            } else {

                logger.info("\u2705 Using existing ScreenGroup r_mtid: " + rmtid);
                logger.info("\u2705 [BROWSER_AGENT] Using existing r_mtid: " + rmtid);
            }
            
            logger.info("\u2705 Returning r_mtid to JavaScript: " + rmtid);
            logger.info("\u2705 [BROWSER_AGENT] Returning r_mtid: " + rmtid);

            return rmtid;
        }

        @JavascriptInterface
        public void webVitals(String data, String mtid) {
            logger.info("\ud83c\udfaf JavaScript webVitals called with data: " + data + ", mtid: " + mtid);
            // The page sends one JSON value, and the brackets turn it into a one-element array.
            // This is the same array form the queued path produces.
            uploadData("/webVitals", "[" + data + "]");
            
            // Attaches the event to the most recently registered web task. With no routeChange
            // task registered, it only logs.
            addEventToCurrentWebViewTask("webVitalsReceived");
        }

        @JavascriptInterface
        public void resource(String data, String mtid) {
            logger.info("\ud83c\udfaf JavaScript resource called with data: " + data + ", mtid: " + mtid);
            uploadData("/resource", "[" + data + "]");
            
            addEventToCurrentWebViewTask("resourceDataReceived");
        }

        /**
         * Bridge calls are matched by method name and argument count, so these overloads let the
         * page call pageLoad with one, two or three arguments. Missing arguments become null.
         */
        @JavascriptInterface
        public void pageLoad(String data) {
            logger.info("\u2705 JavaScript pageLoad called (without taskId/traceId), will use ScreenGroup r_mtid");
            pageLoad(data, null, null);
        }

        @JavascriptInterface
        public void pageLoad(String data, String taskId) {
            logger.info("\u2705 JavaScript pageLoad called with data and taskId (without traceId)");
            pageLoad(data, taskId, null);
        }

        /**
         * Uploads the raw payload. If the payload names a page URL, it then records one
         * browser-agent event on the screen group and ends the web task that routeChange opened
         * for the same normalized URL. Unlike the other callbacks, the payload is sent without
         * array brackets.
         */
        @JavascriptInterface
        public void pageLoad(String data, String taskId, String traceId) {
            logger.info("\u2705 JavaScript pageLoad called with data: " + data + 
                       (taskId != null ? ", taskId: " + taskId : "") + 
                       (traceId != null ? ", traceId: " + traceId : ""));
            

            logger.warning("\u2705 [BROWSER_AGENT] pageLoad called - Creating and ending BrowserAgent");
            
            // The upload comes before any parsing, so the server receives the payload even when no
            // page URL can be found and the method returns early.
            uploadData("/pageLoad", data);
            

            String pageUrl = extractPageUrl(data);
            if (pageUrl == null) {
                logger.warning("\u274c Could not extract pageUrl from pageLoad data: " + data);

                return;
            }
            
            logger.info("\ud83d\udcca Extracted pageUrl: " + pageUrl);
            

            // Each metric stays null when its key is missing. renderTime and backendTime are only
            // logged, while duration and loadTime feed the event duration below.
            Long duration = null;
            Long loadTime = null;
            Long renderTime = null;
            Long backendTime = null;
            
            // Expected shape: pageLoad.navigationTiming.data holds loadTime, backendTime and
            // renderTime.duration, and pageLoad.totalDuration sits beside navigationTiming. A
            // wrong value type throws, which leaves later metrics null but lets the method carry
            // on.
            try {
                JSONObject jsonData = new JSONObject(data);
                if (jsonData.has("pageLoad")) {
                    JSONObject pageLoadObj = jsonData.getJSONObject("pageLoad");
                    if (pageLoadObj.has("navigationTiming")) {
                        JSONObject navTiming = pageLoadObj.getJSONObject("navigationTiming");
                        if (navTiming.has("data")) {
                            JSONObject timingData = navTiming.getJSONObject("data");
                            if (timingData.has("loadTime")) {
                                loadTime = timingData.getLong("loadTime");
                            }
                            if (timingData.has("backendTime")) {
                                backendTime = timingData.getLong("backendTime");
                            }
                            if (timingData.has("renderTime")) {
                                JSONObject renderObj = timingData.getJSONObject("renderTime");
                                if (renderObj.has("duration")) {
                                    renderTime = renderObj.getLong("duration");
                                }
                            }
                        }
                    }
                    if (pageLoadObj.has("totalDuration")) {
                        duration = pageLoadObj.getLong("totalDuration");
                    }
                }
                logger.info("\ud83d\udcc8 Extracted metrics - duration: " + duration + ", loadTime: " + loadTime + 
                           ", renderTime: " + renderTime + ", backendTime: " + backendTime);
            } catch (Exception e) {
                logger.warning("\u26a0\ufe0f Failed to extract metrics from pageLoad data: " + e.getMessage());
            }
            


            Map<String, Object> eventAttributes = new HashMap<>();
            // Trace id precedence: meta.traceId in the payload, then a root traceId, then a root
            // trace_id, then the traceId argument. An empty string counts as absent. With none
            // found, the event carries no trace_id attribute.
            String dataTraceId = extractTraceIdFromPageLoadData(data);
            String finalTraceId = null;
            if (dataTraceId != null && !dataTraceId.isEmpty()) {
                finalTraceId = dataTraceId;
                logger.info("\ud83d\udd0d Using traceId from pageLoad data for browserAgent event: " + finalTraceId);
            } else if (traceId != null && !traceId.isEmpty()) {

                finalTraceId = traceId;
                logger.info("\ud83d\udd0d Using traceId from JavaScript parameter for browserAgent event: " + finalTraceId);
            } else {
                logger.warning("\u26a0\ufe0f No traceId found in pageLoad data or JavaScript parameter");
            }
            if (finalTraceId != null) {
                eventAttributes.put("trace_id", finalTraceId);
            }
            eventAttributes.put("screen_name", pageUrl);
            // r_mtid is added only when the page passed a non-empty taskId. The one- and
            // two-argument overloads leave it out.
            if (taskId != null && !taskId.isEmpty()) {
                eventAttributes.put("r_mtid", taskId);
            }

            // This timestamp-based id belongs to the browser-agent event only. It is separate from
            // the webview task ids handled below.
            String uniqueTaskId = "browserAgent_" + System.currentTimeMillis();
            eventAttributes.put("task_id", uniqueTaskId);
            

            long timestamp = System.currentTimeMillis();
            // Event duration is totalDuration if positive, else loadTime if positive, else 0. For
            // example, totalDuration 0 with loadTime 850 gives 850; both missing gives 0.
            long eventDuration = 0;
            if (duration != null && duration > 0) {
                eventDuration = duration;
            } else if (loadTime != null && loadTime > 0) {
                eventDuration = loadTime;
            }
            


            // The event timestamp is the time of this call, not a value taken from the page's
            // timing data.
            ScreenGroupManager.getInstance().addBrowserAgentEvent(pageUrl, timestamp, eventDuration, eventAttributes);
            
            logger.info("\u2705 Added pageLoad event via ScreenGroupManager.addBrowserAgentEvent");
            logger.info("\ud83d\udcca Event details - name: " + pageUrl + ", timestamp: " + timestamp + ", duration: " + eventDuration);
            logger.info("\ud83d\udcca Event attributes - component_type: browserAgent, r_mtid: " + taskId + ", trace_id: " + traceId);

            logger.info("\ud83d\udd0d TRACE_ID VERIFICATION - browserAgent trace_id from JavaScript: " + traceId);
            logger.info("\ud83d\udd0d TRACE_ID VERIFICATION - This should match with browserAgent task's trace_id");
            

            logger.info("\u2705 BrowserAgent event added via addBrowserAgentEvent only (no duplicate task)");
            logger.info("\u2705 [BROWSER_AGENT] Using single event, no duplicate task");
            

            // The key is derived exactly as in routeChange, so both map a page to the same entry.
            // For example, "/a?x=1" and "/a/#top" both normalize to "/a" and give "webview"
            // followed by the absolute hash of "/a".
            String normalizedUrl = normalizeUrl(pageUrl);
            String baseTaskId = "webview" + Math.abs(normalizedUrl.hashCode());
            logger.info("\ud83d\udd0d DEBUG: Extracted pageUrl for taskId: " + pageUrl + " \u2192 normalized: " + normalizedUrl);
            

            // Looks up the unique task id that routeChange registered under this key.
            // Unregistering after endTask keeps addEventToCurrentWebViewTask from targeting the
            // finished task.
            String currentTaskId = getCurrentActiveTaskId(baseTaskId);
            
            if (currentTaskId != null) {
                logger.info("\ud83c\udfc1 Ending JavaScript task: " + currentTaskId);
                ScreenGroupManager.getInstance().endTask(currentTaskId);
                

                unregisterActiveTaskId(baseTaskId);
            } else {
                logger.warning("\u274c No active task found for baseTaskId: " + baseTaskId);
                logger.info("\ud83d\udd04 Fallback attempt with base taskId: " + baseTaskId);
                // With no registered task, the bare key is passed to endTask instead of a unique
                // id.
                ScreenGroupManager.getInstance().endTask(baseTaskId);
            }
        }

        @JavascriptInterface
        public void routeChange(String data, String mtid) {
            logger.info("\ud83d\udcf1 JavaScript routeChange called with data: " + data + ", mtid: " + mtid);
            uploadData("/routeChange", "[" + data + "]");
            

            String pageUrl = extractPageUrl(data);
            if (pageUrl == null) {
                logger.warning("\u274c Could not extract pageUrl from routeChange data: " + data);

                return;
            }
            

            String normalizedUrl = normalizeUrl(pageUrl);
            String baseTaskId = "webview" + Math.abs(normalizedUrl.hashCode());
            // The millisecond suffix makes each route visit a separate task. For example, key
            // webview123 at time 5000 ms gives webview123_5000.
            String uniqueTaskId = baseTaskId + "_" + System.currentTimeMillis();
            logger.info("\ud83d\ude80 Starting new route task: " + uniqueTaskId + " for URL: " + normalizedUrl);
            // The normalized URL is the task name and the second argument is null. Only the unique
            // id is what pageLoad later ends.
            ScreenGroupManager.getInstance().startTask(normalizedUrl, null, uniqueTaskId);
            

            // Registering after startTask moves this key to the end of activeTaskIds, so this task
            // becomes the target of later web events.
            registerActiveTaskId(baseTaskId, uniqueTaskId);
        }

        @JavascriptInterface
        public void onError(String data, String mtid) {
            logger.warning("\u274c JavaScript onError called with data: " + data + ", mtid: " + mtid);
            uploadData("/onError", "[" + data + "]");
            
            addEventToCurrentWebViewTask("jsErrorReceived");
        }

        @JavascriptInterface
        public void event(String data, String mtid) {
            logger.info("\ud83c\udfaf JavaScript event called with data: " + data + ", mtid: " + mtid);
            uploadData("/event", "[" + data + "]");
            
            addEventToCurrentWebViewTask("customEventReceived");
        }

        @JavascriptInterface
        public void sessionReplay(String data, String mtid) {
            logger.info("\ud83c\udfaf JavaScript sessionReplay called with data: " + data + ", mtid: " + mtid);
            uploadData("/sessionreplay", "[" + data + "]");
        }

        @JavascriptInterface
        public void memory(String data, String mtid) {
            logger.info("\ud83c\udfaf JavaScript memory called with data: " + data + ", mtid: " + mtid);
            uploadData("/memory", "[" + data + "]");
        }

        @JavascriptInterface
        public void webVitals_v2(String data, String mtid) {
            logger.info("\ud83c\udfaf JavaScript webVitals_v2 called with data: " + data + ", mtid: " + mtid);
            uploadData("/webvitals_v2", "[" + data + "]");
        }

        @JavascriptInterface
        public boolean isConnected() {
            return ValvadexAgentHolder.getValvadexAgent() != null;
        }

        @JavascriptInterface
        public String getSessionId() {

            // The page receives the native session id instead of keeping one of its own.
            String sessionId = SessionManager
                    .getInstance(context).getSessionId();
            logger.info("\u2705 JavaScript getSessionId() called, returning native session: " + sessionId);
            return sessionId;
        }

        @JavascriptInterface
        public String getUserId() {

            // With no agent instance, the call throws. The catch turns that, or any other failure,
            // into null for JavaScript.
            try {
                String userId = ValvadexAgentHolder.getValvadexAgent().getUserId(context);
                logger.info("\u2705 JavaScript getUserId() called, returning: " + userId);
                return userId;
            } catch (Exception e) {
                logger.warning("Failed to get userId: " + e.getMessage());
                return null;
            }
        }

        @JavascriptInterface
        public String getPlatform() {

            return "android";
        }

        @JavascriptInterface
        public String getOSVersion() {

            return Build.VERSION.RELEASE;
        }

        @JavascriptInterface
        public String getDeviceName() {

            return Build.MODEL;
        }

        @JavascriptInterface
        public String getAppVersion() {

            // Returns the app's versionName from the package manager. "unknown" is returned only
            // when the app's own package lookup fails.
            try {
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "unknown";
            }
        }

        @JavascriptInterface
        public String contextName() {

            return "webview";
        }

        @JavascriptInterface
        public void traceStart(String name) {

            startNewSpan(name);
        }

        @JavascriptInterface
        public void traceEnd(String name) {

            endCurrentSpan();
        }

        @JavascriptInterface
        public String getTraceparent() {

            // Returns an empty string, never null, when no agent exists or formatting throws. With
            // an agent but no current span, the null span is passed to generateTraceparent as it
            // is.
            try {

                if (ValvadexAgentHolder.getValvadexAgent() == null) {
                    return "";
                }

                Span currentSpan = getCurrentActiveSpan();

                return TraceContextUtils.generateTraceparent(currentSpan);

            } catch (Exception e) {
                logger.error("traceparent \uc0dd\uc131 \uc911 \uc624\ub958 \ubc1c\uc0dd: " + e);
                return "";
            }
        }

        @JavascriptInterface
        public String getTracestate() {

            // Same contract as getTraceparent: an empty string when no agent exists or on failure,
            // otherwise the utility's output for this thread's span.
            try {

                if (ValvadexAgentHolder.getValvadexAgent() == null) {
                    return "";
                }

                Span currentSpan = getCurrentActiveSpan();

                return TraceContextUtils.generateTracestate(currentSpan);
                
            } catch (Exception e) {
                logger.error("tracestate \uc0dd\uc131 \uc911 \uc624\ub958 \ubc1c\uc0dd: " + e);
                return "";
            }
        }

        @JavascriptInterface
        public String getCurrentSpanInfo() {

            // Returns null when there is no agent, no current span on this thread, or any failure
            // while building the JSON.
            try {

                if (ValvadexAgentHolder.getValvadexAgent() == null) {
                    return null;
                }

                Span currentSpan = getCurrentActiveSpan();
                
                if (currentSpan == null) {
                    return null;
                }
                
                JSONObject spanInfo = new JSONObject();
                spanInfo.put("traceId", currentSpan.getTraceId());
                spanInfo.put("spanId", currentSpan.getSpanId());
                spanInfo.put("parentSpanId", currentSpan.getParentSpanId());
                spanInfo.put("name", currentSpan.getName());
                spanInfo.put("startTime", currentSpan.getStartEpochMillis());

                // Calls the bridge methods directly on this thread, so both headers describe the
                // same span as the fields above. Either may be an empty string if its own
                // generation failed.
                spanInfo.put("traceparent", getTraceparent());
                spanInfo.put("tracestate", getTracestate());
                
                return spanInfo.toString();
                
            } catch (Exception e) {
                logger.error("Span \uc815\ubcf4 \uc0dd\uc131 \uc911 \uc624\ub958 \ubc1c\uc0dd: " + e);
                return null;
            }
        }

        /**
         * Does nothing without an agent or a tracer. The new span replaces the thread's current
         * one, so after traceEnd the slot is empty instead of pointing back at the parent.
         */
        private void startNewSpan(String name) {
            try {

                if (ValvadexAgentHolder.getValvadexAgent() == null) {
                    logger.debug("Agent\uac00 \ucd08\uae30\ud654\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. Span\uc744 \uc2dc\uc791\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                    return;
                }

                Tracer tracer = OpenTelemetry.getGlobal().getTracerProvider().getTracer();
                if (tracer == null) {
                    logger.error("Tracer\ub97c \uac00\uc838\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                    return;
                }
                

                // A span already current on this thread becomes the parent, so nested traceStart
                // calls build a parent-child chain.
                Span parentSpan = getCurrentActiveSpan();
                Span newSpan;
                
                if (parentSpan != null) {
                    // 부모 span이 있으면 그 내부에 새 span 생성
                    newSpan = tracer.spanBuilder(name)
                            .setParent(parentSpan)
                            .startSpan();
                } else {
                    // 부모 span이 없으면 새로운 루트 span 생성
                    newSpan = tracer.spanBuilder(name).startSpan();
                }
                
                if (newSpan != null) {

                    // Marks the span as coming from the bridge and also keeps the given name as an
                    // attribute.
                    newSpan.setAttribute("webview.bridge", true);
                    newSpan.setAttribute("span.name", name);
                    

                    currentSpan.set(newSpan);
                    
                    logger.debug("\uc0c8\ub85c\uc6b4 Span \uc2dc\uc791: " + name + " (traceId: " + newSpan.getTraceId() + ")");
                }
            } catch (Exception e) {
                logger.error("Span \uc2dc\uc791 \uc911 \uc624\ub958 \ubc1c\uc0dd: " + e);
            }
        }

        /**
         * The slot is cleared even when no tracer is available to end the span. Exceptions are
         * only logged.
         */
        private void endCurrentSpan() {
            try {
                Span span = getCurrentActiveSpan();
                if (span != null) {
                    Tracer tracer = OpenTelemetry.getGlobal().getTracerProvider().getTracer();
                    if (tracer != null) {
                        tracer.endSpan(span);
                        logger.debug("Span \uc885\ub8cc: " + span.getName());
                    }

                    currentSpan.remove();
                }
            } catch (Exception e) {
                logger.error("Span \uc885\ub8cc \uc911 \uc624\ub958 \ubc1c\uc0dd: " + e);
            }
        }
    }
    
    /**
     * Reads the calling thread's slot only. Spans started on another thread are not visible here.
     */
    private Span getCurrentActiveSpan() {
        return currentSpan.get();
    }

    /**
     * Runs uploadQueuedData 5000 ms after the call and then every 5000 ms on the handler's thread,
     * because each run reposts itself. Each call starts another independent repeating loop.
     */
    public void startDataUploadTimer() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadQueuedData();
                handler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    /**
     * Checks the agent and server URL on the calling thread, builds the URL, then does the network
     * work on an AsyncTask. It returns at once, and the outcome reaches only the log.
     */
    public void uploadData(final String endpoint, final String jsonArrayString) {
        logger.info("UPLOAD DATA CALLED");
        logger.info("Endpoint: " + endpoint);
        logger.info("Data Length: " + (jsonArrayString != null ? jsonArrayString.length() : 0));
        
        // Agent가 초기화되지 않았다면 무시
        if (ValvadexAgentHolder.getValvadexAgent() == null) {
            logger.error("Agent\uac00 \ucd08\uae30\ud654\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. \ub370\uc774\ud130 \uc804\uc1a1\uc744 \uac74\ub108\ub701\ub2c8\ub2e4.");
            return;
        }
        
        // Base URL을 안전하게 가져오기
        String baseUrl = null;
        try {
            baseUrl = ValvadexAgentHolder.getValvadexAgent().getBuilder().getServerUrl();
            logger.info("Base URL from Agent: " + baseUrl);
        } catch (Exception e) {
            logger.error("Error getting base URL: " + e.getMessage());
            baseUrl = null;
        }
        
        if (baseUrl == null) {
            logger.error("\uc11c\ubc84 URL\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
            return;
        }
        

        // The /m handling applies only to the fixed set of page paths. A base ending in /m plus
        // /pageLoad gives base/m/pageLoad. A base without it gets /m/pageLoad added. A path that
        // already starts with /m/ or lies outside the set is used unchanged.
        boolean baseUrlEndsWithM = baseUrl.endsWith("/m") || baseUrl.endsWith("/m/");
        String finalEndpoint = endpoint;

        if (endpoint.startsWith("/m/")) {

            finalEndpoint = endpoint;
            logger.debug("Endpoint already has /m prefix: " + endpoint);
        } else if (baseUrlEndsWithM && (endpoint.equals("/webVitals") || endpoint.equals("/resource") || 
                   endpoint.equals("/pageLoad") || endpoint.equals("/routeChange") || 
                   endpoint.equals("/onError") || endpoint.equals("/event") ||
                   endpoint.equals("/sessionreplay") || endpoint.equals("/memory") || 
                   endpoint.equals("/webvitals_v2"))) {

            finalEndpoint = endpoint;
            logger.debug("Base URL already ends with /m, using endpoint as-is: " + endpoint);
        } else if (!baseUrlEndsWithM && (endpoint.equals("/webVitals") || endpoint.equals("/resource") || 
                   endpoint.equals("/pageLoad") || endpoint.equals("/routeChange") || 
                   endpoint.equals("/onError") || endpoint.equals("/event") ||
                   endpoint.equals("/sessionreplay") || endpoint.equals("/memory") || 
                   endpoint.equals("/webvitals_v2"))) {

            finalEndpoint = "/m" + endpoint;
            logger.debug("Adding /m prefix: " + endpoint + " -> " + finalEndpoint);
        } else {

            finalEndpoint = endpoint;
            logger.debug("Using endpoint as-is: " + endpoint);
        }
        
        final String fullUrl = baseUrl + finalEndpoint;
        logger.info("Full URL: " + fullUrl);
        logger.info("\ud83d\udce4 [UPLOAD_DATA] Full URL: " + fullUrl);
        logger.info("\ud83d\udce4 [UPLOAD_DATA] Original Endpoint: " + endpoint);
        logger.info("\ud83d\udce4 [UPLOAD_DATA] Final Endpoint: " + finalEndpoint);
        logger.info("\ud83d\udce4 [UPLOAD_DATA] Data Length: " + (jsonArrayString != null ? jsonArrayString.length() : 0));
        if (jsonArrayString != null && jsonArrayString.length() > 0) {
            // The log preview is capped at 500 characters plus an ellipsis.
            String dataPreview = jsonArrayString.length() > 500 ? jsonArrayString.substring(0, 500) + "..." : jsonArrayString;
            logger.info("\ud83d\udce4 [UPLOAD_DATA] Data Preview: " + dataPreview);
            logger.debug("Data Preview: " + dataPreview);
        }

        logger.info("Starting async upload task...");

        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
        // The string result carries everything the second half needs.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(fullUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Ten-second connect and read timeouts. A timeout throws and comes back as an
                    // Error: result.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The body is zlib-compressed by compressWithDeflate, which matches this
                    // header.
                    connection.setRequestProperty("Content-Encoding", "deflate");
                    

                    logger.error("\ud83d\udd0d [DEBUG] About to add User-Agent header. webViewUserAgent = " + webViewUserAgent);
                    if (webViewUserAgent != null && !webViewUserAgent.isEmpty()) {
                        connection.setRequestProperty("User-Agent", webViewUserAgent);
                        logger.error("\u2705 WebView User-Agent added to request: " + webViewUserAgent);
                    } else {
                        logger.warning("No WebView User-Agent available for request");
                    }
                    
                    // Trace headers are added before the body is written, because
                    // HttpURLConnection rejects request properties once the connection is open.
                    TraceContextUtils.addTraceContextHeaders(connection);

                    // Project meta is swapped in before compression. Content-Length then carries
                    // the compressed byte count, not the string length.
                    String dataToSend = replaceProjectMeta(jsonArrayString);
                    byte[] compressed = compressWithDeflate(dataToSend);

                    connection.setRequestProperty("Content-Length", String.valueOf(compressed.length));

                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(compressed);
                        os.flush();
                    }

                    int responseCode = connection.getResponseCode();
                    String responseMessage = connection.getResponseMessage();

                    // Codes of 400 and above deliver their body on the error stream.
                    // getInputStream would throw for them.
                    InputStream inputStream = (responseCode < 400)
                                              ? connection.getInputStream()
                                              : connection.getErrorStream();

                    String responseBody = readStreamFully(inputStream);
                    
                    if (responseCode >= 200 && responseCode < 300) {
                        logger.info("\u2705 Upload successful - Code: " + responseCode + ", Message: " + responseMessage + ", Body: " + responseBody);
                    } else {
                        logger.warning("\u26a0\ufe0f Upload failed - Code: " + responseCode + ", Message: " + responseMessage + ", Body: " + responseBody);
                    }

                    // The result is joined with comma-space so onPostExecute can split it apart
                    // again. The URL goes last and is found by its prefix.
                    return "Code: " + responseCode + ", Message: " + responseMessage + ", Body: " + responseBody + ", URL: " + fullUrl;

                } catch (Exception e) {
                    // Any exception, including timeouts and connect failures, becomes an Error:
                    // string instead of propagating.
                    return "Error: " + e.getMessage();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                logger.info("UPLOAD RESPONSE RECEIVED");
                logger.info("Upload result: " + result);

                // Splits the string built in doInBackground. Message and body are taken by
                // position and default to empty when missing.
                if (result.startsWith("Code: ")) {
                    String[] parts = result.split(", ");
                    String code = parts[0].replace("Code: ", "");
                    String message = parts.length > 1 ? parts[1].replace("Message: ", "") : "";
                    String body = parts.length > 2 ? parts[2].replace("Body: ", "") : "";
                    
                    String url = "";
                    for (String part : parts) {
                        if (part.startsWith("URL: ")) {
                            url = part.replace("URL: ", "");
                            break;
                        }
                    }
                    
                    logger.debug("Response Code: " + code);
                    logger.debug("Response Message: " + message);
                    logger.debug("Response Body: " + body);
                    logger.debug("Request URL was: " + url);
                    

                    logger.info("\ud83d\udce4 Upload Response - Code: " + code);
                    logger.info("\ud83d\udce4 Upload Response - Message: " + message);
                    logger.info("\ud83d\udce4 Upload Response - Body: " + body);
                    logger.info("\ud83d\udce4 Upload Response - URL: " + url);


                    // "mlog OK" in the body is only logged as a confirmation. It does not change
                    // the outcome.
                    if (body.contains("mlog OK")) {
                        logger.info("MLOG response confirmed: " + body);
                    }


                    try {
                        // Here any code below 400 counts as success, while doInBackground logged
                        // only 2xx codes as successful.
                        int responseCode = Integer.parseInt(code);
                        if (responseCode >= 400) {
                            logger.error("Upload Failed! Code: " + code + ", Message: " + message + ", Body: " + body);
                        } else {
                            logger.info("Upload Success! HTTP " + code);
                        }
                    } catch (NumberFormatException e) {
                        logger.warning("Could not parse response code: " + code);
                    }
                } else if (result.startsWith("Error: ")) {
                    logger.error("Upload Error: " + result);
                }
            }
        }.execute();
    }
    

    /**
     * Appends one JSON value to the open array for apiName, and apiName later becomes the endpoint
     * passed to uploadData. For example, adding {a} and then {b} under "/event" leaves "[{a},{b}",
     * and the flush adds the closing bracket.
     */
    public void addDataToQueue(String apiName, String data) {
        synchronized (apiDataMap) {
            StringBuilder builder = apiDataMap.get(apiName);
            if (builder == null) {
                builder = new StringBuilder();
                builder.append("[");
                apiDataMap.put(apiName, builder);
            } else {
                builder.append(",");
            }
            builder.append(data);
        }
    }
    
    /**
     * Called from the timer. Under the map lock it copies and clears the queue, so values queued
     * after that point start fresh arrays for the next tick.
     */
    private void uploadQueuedData() {
        if (isUploading) {
            return;
        }
        
        synchronized (apiDataMap) {
            if (apiDataMap.isEmpty()) {
                return;
            }
            
            isUploading = true;
            Map<String, StringBuilder> dataToUpload = new HashMap<>(apiDataMap);
            apiDataMap.clear();
            

            // Each batch is closed with its bracket and handed to uploadData, which only schedules
            // the request, so the lock is held briefly.
            for (Map.Entry<String, StringBuilder> entry : dataToUpload.entrySet()) {
                String apiName = entry.getKey();
                StringBuilder builder = entry.getValue();
                builder.append("]");
                uploadData(apiName, builder.toString());
            }
            
            isUploading = false;
        }
    }

    /**
     * nowrap false produces zlib-wrapped deflate data with a header and checksum. Output is
     * collected 1024 bytes at a time until the stream finishes, and end() releases the Deflater's
     * native memory in every case.
     */
    public static byte[] compressWithDeflate(String data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
        deflater.setInput(data.getBytes(StandardCharsets.UTF_8));
        deflater.finish();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            while (!deflater.finished()) {
                int cnt = deflater.deflate(buf);
                baos.write(buf, 0, cnt);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Deflate \uc555\ucd95 \uc2e4\ud328", e);
        } finally {
            deflater.end();
        }
    }


    /**
     * A null stream gives an empty string. Lines are rejoined with \n and a trailing \n is added,
     * so original \r\n endings are not kept.
     */
    private String readStreamFully(InputStream is) throws IOException {
        if (is == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Keys are tried in this order, and the first present wins: meta.pageLocation, root
     * pageLocation, page, url, screen. Returns null when none is present or the data is not a JSON
     * object.
     */
    private String extractPageUrl(String data) {
        try {
            JSONObject obj = new JSONObject(data);

            if (obj.has("meta")) {
                JSONObject meta = obj.getJSONObject("meta");
                if (meta.has("pageLocation")) {
                    return meta.getString("pageLocation");
                }
            }

            if (obj.has("pageLocation")) {
                return obj.getString("pageLocation");
            }

            if (obj.has("page")) {
                return obj.getString("page");
            }

            if (obj.has("url")) {
                return obj.getString("url");
            }

            if (obj.has("screen")) {
                return obj.getString("screen");
            }
            
            return null;
        } catch (Exception e) {
            logger.warning("Failed to parse JSON data: " + e.getMessage());
            return null;
        }
    }


    /**
     * Returns null on a parse failure or when no key is present. An empty string found here is
     * returned as it is, and the caller then falls back to its argument.
     */
    private String extractTraceIdFromPageLoadData(String data) {
        try {
            JSONObject obj = new JSONObject(data);


            if (obj.has("meta")) {
                JSONObject meta = obj.getJSONObject("meta");
                if (meta.has("traceId")) {
                    String traceId = meta.getString("traceId");
                    logger.info("\ud83d\udd0d Extracted traceId from pageLoad data (meta): " + traceId);
                    return traceId;
                }
            }


            if (obj.has("traceId")) {
                String traceId = obj.getString("traceId");
                logger.info("\ud83d\udd0d Extracted traceId from pageLoad data (root): " + traceId);
                return traceId;
            }


            if (obj.has("trace_id")) {
                String traceId = obj.getString("trace_id");
                logger.info("\ud83d\udd0d Extracted trace_id from pageLoad data: " + traceId);
                return traceId;
            }

            logger.warning("\u26a0\ufe0f No traceId found in pageLoad data");
            return null;
        } catch (Exception e) {
            logger.warning("Failed to extract traceId from JSON data: " + e.getMessage());
            return null;
        }
    }
    

    /**
     * Starts a new root span on each call and sets screen and activity attributes to the page URL.
     * Returns null without a tracer. The span is not stored in the thread slot.
     */
    private Span getOrCreateSpanForPage(String pageUrl) {

        Tracer tracer = OpenTelemetry.getGlobal().getTracerProvider().getTracer();
        if (tracer == null) {

            return null;
        }

        Span span = tracer.spanBuilder(pageUrl).startSpan();
        if (span != null) {

            span.setAttribute("screen_name", pageUrl);
            span.setAttribute("activity_name", pageUrl);



        }

        return span;
    }


    /**
     * Drops the query, then the fragment, then one trailing slash unless the result is just "/".
     * For example, "/shop/?id=7#top" becomes "/shop". A null URL gives null.
     */
    private String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        
        try {

            String normalized = url;
            int queryIndex = normalized.indexOf('?');
            if (queryIndex != -1) {
                normalized = normalized.substring(0, queryIndex);
            }
            

            int fragmentIndex = normalized.indexOf('#');
            if (fragmentIndex != -1) {
                normalized = normalized.substring(0, fragmentIndex);
            }
            

            if (normalized.endsWith("/") && normalized.length() > 1) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            
            return normalized;
        } catch (Exception e) {
            logger.warning("Failed to normalize URL: " + url + " - " + e.getMessage());
            return url;
        }
    }
    

    /**
     * Returns the unique task id registered for a URL key, or null when none is registered.
     */
    private String getCurrentActiveTaskId(String baseTaskId) {
        return activeTaskIds.get(baseTaskId);
    }
    

    /**
     * The remove is needed because put on an existing key keeps its old position in a
     * LinkedHashMap. Both steps sit in one synchronized block, so no other thread sees the key
     * missing in between.
     */
    public void registerActiveTaskId(String baseTaskId, String actualTaskId) {
        synchronized (activeTaskIds) {
            activeTaskIds.remove(baseTaskId);
            activeTaskIds.put(baseTaskId, actualTaskId);
        }
        logger.info("\ud83d\udcdd Registered active taskId: " + baseTaskId + " \u2192 " + actualTaskId);
    }
    

    /**
     * Removing an absent key does nothing and logs nothing.
     */
    public void unregisterActiveTaskId(String baseTaskId) {
        String removedTaskId = activeTaskIds.remove(baseTaskId);
        if (removedTaskId != null) {
            logger.info("\ud83d\uddd1\ufe0f Unregistered active taskId: " + baseTaskId + " \u2192 " + removedTaskId);
        }
    }
    

    public void setCurrentBrowserAgentTaskId(String taskId) {
        this.currentBrowserAgentTaskId = taskId;
        logger.info("\ud83c\udf10 Set browserAgent taskId: " + taskId);
    }
    

    public String getCurrentBrowserAgentTaskId() {
        return currentBrowserAgentTaskId;
    }
    

    /**
     * Targets the last value in registration order, which is the task from the most recent
     * routeChange, not necessarily the page that produced the event.
     */
    private void addEventToCurrentWebViewTask(String eventName) {
        if (activeTaskIds.isEmpty()) {
            logger.warning("\u26a0\ufe0f No active WebView tasks to add event: " + eventName);
            return;
        }
        

        String mostRecentTaskId = null;
        // Collections.synchronizedMap requires its own lock to be held while iterating over it.
        synchronized (activeTaskIds) {
            for (String taskId : activeTaskIds.values()) {
                mostRecentTaskId = taskId;
            }
        }
        
        if (mostRecentTaskId != null) {
            ScreenGroupManager.getInstance().addEventToActiveTask(mostRecentTaskId, eventName);
            logger.info("\ud83d\udcdd Added event '" + eventName + "' to current WebView task: " + mostRecentTaskId);
        } else {
            logger.warning("\u26a0\ufe0f No current WebView task found to add event: " + eventName);
        }
    }

    /**
     * Overwrites project identity fields in each payload's meta with the app's current values. Any
     * parse failure, an array holding a non-object, or input starting with neither [ nor { returns
     * the input unchanged. A successful pass returns re-serialized JSON rather than the original
     * text.
     */
    private String replaceProjectMeta(String jsonData) {
        if (jsonData == null || jsonData.isEmpty()) {
            return jsonData;
        }

        Map<String, Object> appMeta = GlobalMetaProvider.getCurrentMeta();
        if (appMeta == null || appMeta.isEmpty()) {
            return jsonData;
        }

        try {

            String trimmed = jsonData.trim();

            if (trimmed.startsWith("[")) {

                JSONArray arr = new JSONArray(trimmed);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    replaceMetaFields(item, appMeta);
                }
                return arr.toString();
            } else if (trimmed.startsWith("{")) {

                JSONObject obj = new JSONObject(trimmed);
                replaceMetaFields(obj, appMeta);
                return obj.toString();
            }

            return jsonData;
        } catch (Exception e) {

            logger.warning("Failed to replace project meta: " + e.getMessage());
            return jsonData;
        }
    }

    /**
     * Only keys already present in meta are overwritten, under both spellings each, and no field
     * is added. For example, a meta with pcode but no pCode gets only pcode replaced. Items
     * without meta, or whose meta is not an object, are left as they are.
     */
    private void replaceMetaFields(JSONObject item, Map<String, Object> appMeta) {
        try {

            if (!item.has("meta")) {
                return;
            }

            JSONObject meta = item.getJSONObject("meta");

            Object accessKey = appMeta.get("project_access_key");
            Object pCode = appMeta.get("p_code");

            if (accessKey != null) {
                if (meta.has("projectAccessKey")) {
                    meta.put("projectAccessKey", accessKey);
                }
                if (meta.has("project_access_key")) {
                    meta.put("project_access_key", accessKey);
                }
            }

            if (pCode != null) {
                if (meta.has("pCode")) {
                    meta.put("pCode", pCode);
                }
                if (meta.has("pcode")) {
                    meta.put("pcode", pCode);
                }
            }
        } catch (Exception e) {

        }
    }
}
