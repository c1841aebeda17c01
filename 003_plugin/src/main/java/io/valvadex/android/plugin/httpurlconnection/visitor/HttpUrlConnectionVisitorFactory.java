package io.valvadex.android.plugin.httpurlconnection.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import org.objectweb.asm.ClassVisitor;

/**
 * Lets the Android Gradle instrumentation API apply HttpUrlConnectionVisitor to each accepted
 * class. It takes no parameters.
 */
public abstract class HttpUrlConnectionVisitorFactory
        implements AsmClassVisitorFactory<InstrumentationParameters.None> {

    @Override
    public ClassVisitor createClassVisitor(
            ClassContext classContext,
            ClassVisitor nextClassVisitor) {
        return new HttpUrlConnectionVisitor(nextClassVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        // The build tool names classes with dots, e.g. "com.app.Home"; the prefixes below are in
        // slash form, as ASM names classes, so the name is turned into that form first.
        String className = classData.getClassName() == null ? null : classData.getClassName().replace('.', '/');
        // A null name is rejected. The wrapper package and the JDK and Kotlin runtime prefixes are
        // excluded, and everything else is accepted.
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
