/*
 * Lets the Android instrumentation API create an HttpUrlConnectionVisitor for each class it
 * accepts. isInstrumentable accepts every named class outside the agent's httpurlconnection
 * package and the JDK and Kotlin packages.
 */
package io.valvadex.android.plugin.httpurlconnection.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import io.valvadex.android.plugin.common.transform.BaseVisitorFactory;

import org.objectweb.asm.ClassVisitor;

public abstract class HttpUrlConnectionVisitorFactory
        implements AsmClassVisitorFactory<InstrumentationParameters.None> {

    @Override
    public ClassVisitor createClassVisitor(
            ClassContext classContext,
            ClassVisitor nextClassVisitor) {
        // The new visitor sits before nextClassVisitor, so its rewritten calls flow on down the
        // chain.
        return new HttpUrlConnectionVisitor(nextClassVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        // In slash form, as the prefixes below are.
        String className = BaseVisitorFactory.internalName(classData);
        // A null name is refused. For example, java/net/URL and kotlin/Unit are refused, while
        // com/example/Api is accepted.
        if (className != null) {
            if (className.startsWith("io/valvadex/android/agent/instrumentation/httpurlconnection") ||
                    className.startsWith("java/") ||
                    className.startsWith("javax/") ||
                    className.startsWith("kotlin/") ||
                    className.startsWith("kotlinx/")) {
                return false;
            }
            return true;
        }
        return false;
    }
}
