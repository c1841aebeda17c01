/*
 * Rewrites every inline script body in an HTML string by passing it through
 * JsHookInjector.injectTraceHooks, using the page URL as the label prefix. Text outside the
 * matched script bodies is copied through unchanged. The find and appendReplacement loop with a
 * closing appendTail rebuilds the document in order.
 */
package io.valvadex.android.agent.webview;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlJsInjector {
    private static final WLogger logger = WLoggerFactory.getLogger("HtmlJsInjector");
    private static final String TAG = HtmlJsInjector.class.getSimpleName();

    public static String injectJsHooksInHtml(String html, String pageUrl) {
        // (?s) lets the dot match newlines, so multi-line bodies are captured. The lazy .*? ends
        // each match at the first closing tag, so back-to-back scripts stay separate.
        Pattern pattern = Pattern.compile("(?s)<script[^>]*>(.*?)</script>");
        Matcher matcher = pattern.matcher(html);
        StringBuffer result = new StringBuffer();
        int scriptCount = 0;

        while (matcher.find()) {
            scriptCount++;
            String originalJs = matcher.group(1);
            logger.debug("[Script #" + scriptCount + "] Original JS length: " + originalJs.length());

            String modifiedJs;
            try {
                modifiedJs = JsHookInjector.injectTraceHooks(originalJs, pageUrl);
            } catch (Exception e) {
                logger.error("⚠️ Script #" + scriptCount + " injection failed: " + e.getMessage());
                logger.error("❌ Problematic JS (first 300 chars):\n" + preview(originalJs));
                // When injection throws, the body is kept as it was, so one bad script never drops
                // the page or the scripts after it.
                modifiedJs = originalJs;
            }

            // Only the body is replaced; the tag's attributes stay as they are.
            String fullScript = html.substring(matcher.start(), matcher.start(1)) + modifiedJs
                    + html.substring(matcher.end(1), matcher.end());
            // quoteReplacement is required because JavaScript often contains $ and backslashes.
            // appendReplacement would otherwise read these as group references or escapes and
            // throw or corrupt the output.
            matcher.appendReplacement(result, Matcher.quoteReplacement(fullScript));
        }

        matcher.appendTail(result);
        logger.debug("✅ 총 <script> 블록 수: " + scriptCount);
        return result.toString();
    }

    // 로그 출력용 preview (최대 300자)
    private static String preview(String code) {
        int max = 300;
        return code.length() <= max ? code : code.substring(0, max) + "...(truncated)";
    }
}
