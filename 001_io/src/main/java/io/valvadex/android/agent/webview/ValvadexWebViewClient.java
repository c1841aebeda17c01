/*
 * Wraps an app's optional WebViewClient and records each page load as a task in
 * ScreenGroupManager. Each callback adds a named event to the current task and is then forwarded
 * to the app's client, or to the base class when there is none. currentTaskId is shared by every
 * callback: onPageStarted sets it, and onPageFinished clears it and ends that task 100 ms later. A
 * later onPageStarted also ends it if no finish arrived. The bridge is told the base id of each
 * running task, which it maps to the full id, and is told to drop it when the task ends.
 */
package io.valvadex.android.agent.webview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.screengroup.ChainView;
import io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupManager;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Arrays;

public class ValvadexWebViewClient extends WebViewClient {
    private static final WLogger logger = WLoggerFactory.getLogger("ValvadexWebViewClient");

    private ValvadexWebviewBridge bridge;
    private final WebViewClient originalClient;
    private boolean webViewGroupStarted = false;
    private String lastPageUrl = null;
    /**
     * Full id of the page task in progress, such as webview123_1000, or null between pages. Events
     * are recorded only while it is set.
     */
    private String currentTaskId = null;
    private ChainView chainView = ChainView.getInstance();

    /**
     * With no app client, every callback falls through to the base WebViewClient behaviour.
     */
    public ValvadexWebViewClient(ValvadexWebviewBridge bridge) {
        this(bridge, null);
    }

    public ValvadexWebViewClient(ValvadexWebviewBridge bridge, WebViewClient originalClient) {
        this.bridge = bridge;
        this.originalClient = originalClient;

        if (originalClient != null) {
            logger.info("✅ Wrapping existing WebViewClient: " + originalClient.getClass().getName());
        } else {
            logger.info("✅ No existing WebViewClient, using ValvadexWebViewClient only");
        }
    }

    /** The bridge keys a page's task by its base id: the task id without its "_<millis>" suffix. */
    private static String baseTaskIdOf(String taskId) {
        // For example, webview123_1000 gives webview123. Ids built in onPageStarted contain only
        // the one underscore before the millis suffix, so lastIndexOf always finds it. A string
        // with no underscore would make substring throw.
        return taskId.substring(0, taskId.lastIndexOf('_'));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        logger.info("🚀 WebView onPageStarted: " + url);
        logger.warning("🌐 [WEBVIEW_START] WebView onPageStarted: " + url);

        // 기존 ScreenGroup에 WebView 추가 (새로 시작하지 않음)
        logger.info("📊 WebView joining existing ScreenGroup (no new group creation)");

        // 기존 WebView 태스크가 있으면 종료
        if (currentTaskId != null) {
            // A page that started but never finished is ended here before its id is overwritten.
            // Otherwise that task would stay open in ScreenGroupManager and registered in the
            // bridge.
            logger.info("🔚 Ending previous WebView task: " + currentTaskId);
            ScreenGroupManager.getInstance().endTask(currentTaskId);

            // Bridge에서도 unregister
            if (bridge != null) {
                bridge.unregisterActiveTaskId(baseTaskIdOf(currentTaskId));
            }
            currentTaskId = null;
        }

        // 새로운 WebView 태스크 시작
        // taskId는 정규화된 URL 해시와 시작 시각으로 구성
        String normalizedUrl = normalizeUrl(url);
        String baseTaskId = "webview" + Math.abs(normalizedUrl.hashCode());
        // The millis suffix keeps two loads of the same URL apart as separate tasks while they
        // share one base id.
        currentTaskId = baseTaskId + "_" + System.currentTimeMillis();
        logger.info("🔄 Starting new WebView task in existing ScreenGroup: " + currentTaskId);

        // Bridge에도 전달
        if (bridge != null) {
            bridge.registerActiveTaskId(baseTaskId, currentTaskId);
        }

        // The task must exist before addEventToActiveTask, or the pageStarted event has no task to
        // attach to.
        ScreenGroupManager.getInstance().startTask(url, null, currentTaskId);

        // pageStarted 이벤트 추가
        logger.warning("🔍 [WEBVIEW] About to add pageStarted event to: " + currentTaskId);
        ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "pageStarted");
        logger.warning("🔍 [WEBVIEW] pageStarted event call completed for: " + currentTaskId);
        logger.info("📝 Added pageStarted event to WebView task: " + currentTaskId);

        lastPageUrl = url;
        
        // WebView 로딩 시작 시 Chain 정리
        if (chainView.isChainActive()) {
            String activeChainId = chainView.getCurrentChainTaskId();
            logger.warning("🌐 [WEBVIEW_START] Active chain 발견 (WebView task 시작 후): " + activeChainId);
            
            if (activeChainId != null && activeChainId.contains("fragment-webview")) {
                logger.warning("🌐 [WEBVIEW_START] FragmentWebViewChain 종료: " + activeChainId);
                chainView.endChain(activeChainId);
            } else {
                logger.warning("🌐 [WEBVIEW_START] 다른 Chain 활성화: " + activeChainId);
            }
        } else {
            logger.warning("🌐 [WEBVIEW_START] 활성 Chain 없음");
        }

        // 원본 WebViewClient가 있으면 호출
        if (originalClient != null) {
            // The app client's exceptions are logged and swallowed, so they never stop tracking.
            // The base class runs only when there is no app client, and the same pattern is used
            // in the callbacks below.
            try {
                originalClient.onPageStarted(view, url, favicon);
                logger.info("✅ Called original onPageStarted");
            } catch (Exception e) {
                logger.error("❌ Error calling original onPageStarted: " + e.getMessage());
            }
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        logger.info("✅ WebView onPageFinished: " + url);

        // currentTaskId is null here when a finish arrives with no matching start, or when a
        // second finish arrives for the same page. In that case nothing is ended.
        if (currentTaskId != null) {
            // pageFinished 이벤트 추가
            logger.warning("🔍 [WEBVIEW] About to add pageFinished event to: " + currentTaskId);
            ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "pageFinished");
            logger.warning("🔍 [WEBVIEW] pageFinished event call completed for: " + currentTaskId);
            logger.info("📝 Added pageFinished event to WebView task: " + currentTaskId);

            // 약간의 지연 후 태스크 종료
            final String taskIdToEnd = currentTaskId;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posted on the main looper. After 100 ms it ends the captured task and removes its
            // base id from the bridge.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.info("🏁 Ending WebView task (delayed): " + taskIdToEnd);
                    ScreenGroupManager.getInstance().endTask(taskIdToEnd);

                    // Bridge에서도 unregister
                    if (bridge != null) {
                        bridge.unregisterActiveTaskId(baseTaskIdOf(taskIdToEnd));
                    }
                }
            }, 100); // 100ms 지연

            // Cleared at once, not after the delay, so later resource or error callbacks are not
            // added to the ending task. It also stops onPageStarted from ending that task a second
            // time.
            currentTaskId = null;
        } else {
            logger.warning("⚠️ No current task to end for URL: " + url);
        }

        // ScreenGroup은 종료하지 않고 다른 컴포넌트를 위해 유지
        logger.info("📊 WebView task completed, ScreenGroup remains active for other components");

        // 원본 WebViewClient가 있으면 호출
        if (originalClient != null) {
            try {
                originalClient.onPageFinished(view, url);
                logger.info("✅ Called original onPageFinished");
            } catch (Exception e) {
                logger.error("❌ Error calling original onPageFinished: " + e.getMessage());
            }
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        logger.warning("❌ WebView onReceivedError: " + errorCode + " - " + description + " for URL: " + failingUrl);

        // An error only adds a pageError event. The task stays open until onPageFinished or the
        // next onPageStarted.
        if (currentTaskId != null) {
            logger.warning("🔍 [WEBVIEW] About to add pageError event to: " + currentTaskId);
            ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "pageError");
            logger.warning("🔍 [WEBVIEW] pageError event call completed for: " + currentTaskId);
            logger.info("📝 Added pageError event to WebView task: " + currentTaskId);
        }

        // 원본 WebViewClient가 있으면 호출
        if (originalClient != null) {
            try {
                originalClient.onReceivedError(view, errorCode, description, failingUrl);
                logger.info("✅ Called original onReceivedError");
            } catch (Exception e) {
                logger.error("❌ Error calling original onReceivedError: " + e.getMessage());
            }
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        logger.info("👁️ WebView onPageCommitVisible: " + url);

        if (currentTaskId != null) {
            logger.warning("🔍 [WEBVIEW] About to add pageCommitVisible event to: " + currentTaskId);
            ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "pageCommitVisible");
            logger.warning("🔍 [WEBVIEW] pageCommitVisible event call completed for: " + currentTaskId);
            logger.info("📝 Added pageCommitVisible event to WebView task: " + currentTaskId);
        }

        // 원본 WebViewClient가 있으면 호출
        if (originalClient != null) {
            try {
                originalClient.onPageCommitVisible(view, url);
                logger.info("✅ Called original onPageCommitVisible");
            } catch (Exception e) {
                logger.error("❌ Error calling original onPageCommitVisible: " + e.getMessage());
            }
        } else {
            super.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        logger.info("📦 WebView onLoadResource: " + url);

        // This fires once per sub-resource, so a single page can add many resourceLoaded events to
        // one task.
        if (currentTaskId != null) {
            logger.warning("🔍 [WEBVIEW] About to add resourceLoaded event to: " + currentTaskId);
            ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "resourceLoaded");
            logger.warning("🔍 [WEBVIEW] resourceLoaded event call completed for: " + currentTaskId);
            logger.info("📝 Added resourceLoaded event to WebView task: " + currentTaskId);
        }

        // 원본 WebViewClient가 있으면 호출
        if (originalClient != null) {
            try {
                originalClient.onLoadResource(view, url);
                logger.info("✅ Called original onLoadResource");
            } catch (Exception e) {
                logger.error("❌ Error calling original onLoadResource: " + e.getMessage());
            }
        } else {
            super.onLoadResource(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        logger.info("🔗 WebView shouldOverrideUrlLoading: " + url);

        if (currentTaskId != null) {
            logger.warning("🔍 [WEBVIEW] About to add urlOverride event to: " + currentTaskId);
            ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "urlOverride");
            logger.warning("🔍 [WEBVIEW] urlOverride event call completed for: " + currentTaskId);
            logger.info("📝 Added urlOverride event to WebView task: " + currentTaskId);
        }

        // 원본 WebViewClient가 있으면 호출
        if (originalClient != null) {
            // The app client's answer is returned as it is. Only if it throws does control fall
            // through to the base class answer below.
            try {
                boolean result = originalClient.shouldOverrideUrlLoading(view, url);
                logger.info("✅ Called original shouldOverrideUrlLoading, result: " + result);
                return result;
            } catch (Exception e) {
                logger.error("❌ Error calling original shouldOverrideUrlLoading: " + e.getMessage());
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * The form that current platforms call. The app's client gets this form too; its default
     * calls its own string form, so a client that overrides either one decides.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // With no app client the base default is returned and no urlOverride event is recorded.
        // This form records the event only when an app client exists.
        if (originalClient == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        if (currentTaskId != null) {
            ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "urlOverride");
        }
        // Unlike the string form, an exception from the app client is not caught here and reaches
        // the caller.
        return originalClient.shouldOverrideUrlLoading(view, request);
    }

    public void onReceivedTitle(WebView view, String title) {
        logger.info("📄 WebView onReceivedTitle: " + title);

        if (currentTaskId != null) {
            // titleReceived 이벤트 추가
            logger.warning("🔍 [WEBVIEW] About to add titleReceived event to: " + currentTaskId);
            ScreenGroupManager.getInstance().addEventToActiveTask(currentTaskId, "titleReceived");
            logger.warning("🔍 [WEBVIEW] titleReceived event call completed for: " + currentTaskId);
            logger.info("📝 Added titleReceived event to WebView task: " + currentTaskId);
        }
    }

    /**
     * URL을 정규화하여 일관된 키를 생성합니다.
     * 프래그먼트와 불필요한 쿼리 파라미터 순서를 처리합니다.
     */
    private String normalizeUrl(String url) {
        // Null and empty input are returned as they are.
        if (url == null || url.isEmpty()) {
            return url;
        }

        try {
            // 프래그먼트 제거 (#이후)
            int fragmentIndex = url.indexOf('#');
            if (fragmentIndex != -1) {
                url = url.substring(0, fragmentIndex);
            }

            // 쿼리 파라미터 분리
            int queryIndex = url.indexOf('?');
            String urlPart = url;
            String queryPart = "";

            if (queryIndex != -1) {
                urlPart = url.substring(0, queryIndex);
                queryPart = url.substring(queryIndex + 1);
            }

            // 트레일링 슬래시 제거
            if (urlPart.length() > 1 && urlPart.endsWith("/")) {
                urlPart = urlPart.substring(0, urlPart.length() - 1);
            }

            // 쿼리 파라미터가 있으면 정렬
            if (!queryPart.isEmpty()) {
                // Sorting compares whole key=value strings, so b=1&a=2 becomes a=2&b=1. Duplicate
                // pairs and empty pieces are kept.
                String[] params = queryPart.split("&");
                Arrays.sort(params);
                queryPart = String.join("&", params);
                return urlPart + "?" + queryPart;
            }

            return urlPart;
        } catch (Exception e) {
            logger.warning("Failed to normalize URL: " + url + ", error: " + e.getMessage());
            return url;
        }
    }

    /**
     * WebView 페이지에 대한 Span을 생성합니다. (미사용)
     */
    private Span getOrCreateSpanForPage(String pageUrl) {
        // A new span is started on every call; nothing is looked up or reused. The span is named
        // Created, and screen_name and activity_name are both set to webview followed by the URL.
        logger.debug("Creating span for WebView page: " + pageUrl);

        Tracer tracer = OpenTelemetry.getGlobal().getTracerProvider().getTracer();
        if (tracer == null) {
            logger.warning("Tracer is null, cannot create span for WebView page");
            // A null result means no tracer was available, and callers must handle it.
            return null;
        }

        Span span = tracer.spanBuilder("Created").startSpan();
        if (span != null) {
            String webviewScreenName = "webview " + pageUrl;
            span.setAttribute("screen_name", webviewScreenName);
            span.setAttribute("activity_name", webviewScreenName);
            span.setAttribute("component_type", "webview");
            span.addEvent("pageStarted");
            logger.debug("✅ Created span for WebView page: " + webviewScreenName);
        } else {
            logger.warning("Failed to create span for WebView page: " + pageUrl);
        }

        return span;
    }
}
