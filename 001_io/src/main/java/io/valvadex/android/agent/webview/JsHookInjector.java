package io.valvadex.android.agent.webview;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.TryStatement;

public class JsHookInjector {
    private static final WLogger logger = WLoggerFactory.getLogger("JsHookInjector");

    /**
     * Adds a traceStart call at the front of every function body, named or not, and a traceEnd
     * call in a finally block around the rest. Each call is labelled fileName:name:line. If
     * parsing or printing throws, the input is returned unchanged.
     */
    public static String injectTraceHooks(String jsCode, String fileName) {
        try {
            Parser parser = new Parser();
            AstRoot ast = parser.parse(jsCode, null, 0);

            ast.visit(new NodeVisitor() {
                @Override
                public boolean visit(AstNode node) {
                    if (node instanceof FunctionNode) {
                        FunctionNode fn = (FunctionNode) node;
                        String fnName = fn.getName();
                        if (fnName == null || fnName.isEmpty()) {
                            fnName = "anonymous";
                        }
                        int line = fn.getLineno();
                        String label = fileName + ":" + fnName + ":" + line;

                        logger.debug("Injecting trace for " + label);

                        // The body becomes { traceStart; try { body } finally { traceEnd; } }, so
                        // the end runs on every return and throw as well.
                        ExpressionStatement startHook = makeTraceCall("traceStart", label);
                        ExpressionStatement endHook = makeTraceCall("traceEnd", label);
                        Block finallyBlock = new Block();
                        finallyBlock.addStatement(endHook);
                        TryStatement guard = new TryStatement();
                        guard.setTryBlock(fn.getBody());
                        guard.setFinallyBlock(finallyBlock);
                        Block body = new Block();
                        body.addStatement(startHook);
                        body.addStatement(guard);
                        fn.setBody(body);
                    }
                    // Returning true keeps the walk going into function bodies, so nested
                    // functions get their own hooks.
                    return true;
                }
            });

            return ast.toSource();
        } catch (Exception e) {
            logger.error("Injection failed: " + e);
            return jsCode;
        }
    }

    private static ExpressionStatement makeTraceCall(String method, String label) {
        // 작은따옴표 문자열 리터럴 안에 들어가므로 이스케이프
        String escapedLabel = label.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        // Example: method traceStart with label a:b:3 gives valvadexBridge.traceStart('a:b:3');
        String call = String.format("valvadexBridge.%s('%s');", method, escapedLabel);
        // The call is parsed as a one-statement script, and its first child is the statement node
        // that gets inserted.
        return (ExpressionStatement) new Parser().parse(call, null, 0).getFirstChild();
    }
}
