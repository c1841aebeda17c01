/*
 * Tests HtmlJsInjector.injectJsHooksInHtml, which rewrites inline scripts so that each JavaScript
 * function calls valvadexBridge.traceStart and traceEnd with a "file:function:index" label. The
 * tests check the number and labels of the calls and that the rest of the HTML is kept. They run
 * the output in Rhino to show that the end call also fires on an early return. A script that does
 * not parse is left untouched.
 */
package io.valvadex.android.agent.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlJsInjectorTest {

    /**
     * Counts literal occurrences: quote turns part into a literal pattern, and limit -1 keeps
     * trailing empty pieces, so a match at the very end still counts; "a(b(" split on "(" gives
     * ["a","b",""], hence 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void everyFunctionOfAnInlineScriptGetsTheBridgesTraceCalls() {
        String html = "<html><body><script>function load() { var f = function() { return 1; }; f(); }</script>"
                + "<p>text</p></body></html>";

        String injected = HtmlJsInjector.injectJsHooksInHtml(html, "page.js");

        // Two functions, the named load and the anonymous function expression, so two start calls
        // and two end calls.
        assertEquals(2, count(injected, "valvadexBridge.traceStart("));
        assertEquals(2, count(injected, "valvadexBridge.traceEnd("));
        assertTrue(injected.contains("valvadexBridge.traceStart('page.js:load:0')"));
        assertTrue(injected.contains("valvadexBridge.traceStart('page.js:anonymous:0')"));
        assertTrue(injected.contains("<p>text</p>"));
    }

    @Test
    public void theEndCallRunsWhenAFunctionReturnsEarly() {
        String html = "<script>function price(n) { if (n > 1) { return n * 2; } return n; }</script>";
        String injected = HtmlJsInjector.injectJsHooksInHtml(html, "page.js");
        // Strips the tags, assuming the output still starts with "<script>" and ends with
        // "</script>".
        String script = injected.substring("<script>".length(), injected.length() - "</script>".length());

        Context cx = Context.enter();
        try {
            // Rhino runs the script with a stub bridge that logs each call; price(3) takes the
            // early return inside the if.
            Object calls = cx.evaluateString(cx.initStandardObjects(), "var calls = [];"
                    + "var valvadexBridge = { traceStart: function(l) { calls.push('start ' + l); },"
                    + " traceEnd: function(l) { calls.push('end ' + l); } };"
                    + script + "; price(3); calls.join(',')", "page.js", 1, null);
            // Exactly one start and one end, with the end recorded even though the function left
            // through its first return.
            assertEquals("start page.js:price:0,end page.js:price:0", calls);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void aScriptThatDoesNotParseIsKeptAsItIs() {
        String html = "<script>function broken( {</script>";
        // Unparseable script: the output equals the input string exactly.
        assertEquals(html, HtmlJsInjector.injectJsHooksInHtml(html, "page.js"));
    }
}
