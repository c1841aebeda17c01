package io.valvadex.android.agent.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * 기존 WebViewClient를 WebView에 그대로 설정하는 유틸리티 클래스
 */
public class ValvadexWebViewClientWrapper {
    private static final WLogger logger = WLoggerFactory.getLogger("ValvadexWebViewClientWrapper");

    /**
     * 기존 WebViewClient를 그대로 WebView에 설정합니다.
     *
     * @param webView WebView 인스턴스
     * @param originalClient 기존 WebViewClient (null일 수 있음)
     */
    public static void wrapAndSetWebViewClient(WebView webView, WebViewClient originalClient) {
        if (webView == null) {
            logger.warning("⚠️ WebView is null, cannot wrap WebViewClient");
            return;
        }

        try {
            // 기존 클라이언트를 그대로 설정
            if (originalClient != null) {
                webView.setWebViewClient(originalClient);
                logger.info("✅ Set original WebViewClient: " + originalClient.getClass().getName());
            } else {
                logger.info("ℹ️ No WebViewClient to set (null)");
            }
        } catch (Exception e) {
            logger.error("❌ Failed to wrap WebViewClient: " + e.getMessage());
            // 오류 시 원본 클라이언트 재설정 시도
            if (originalClient != null) {
                try {
                    webView.setWebViewClient(originalClient);
                } catch (Exception fallbackEx) {
                    logger.error("❌ Fallback also failed: " + fallbackEx.getMessage());
                }
            }
        }
    }
}
