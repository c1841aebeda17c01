package io.valvadex.android.plugin.httpclient.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import io.valvadex.android.plugin.common.transform.BaseVisitorFactory;

import org.objectweb.asm.ClassVisitor;

/**
 * Lets the Android Gradle instrumentation API apply HttpClientVisitor to each class it accepts. It
 * takes no parameters.
 */
public abstract class HttpClientVisitorFactory
        implements AsmClassVisitorFactory<InstrumentationParameters.None> {

    @Override
    public ClassVisitor createClassVisitor(
            ClassContext classContext,
            ClassVisitor nextClassVisitor) {
        return new HttpClientVisitor(nextClassVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        // A null name and the listed prefixes are never instrumented. The prefixes cover the
        // wrapper package, the plugin, and the JDK and Kotlin runtime packages.
        // In slash form, as the prefixes below are.
        String className = BaseVisitorFactory.internalName(classData);
        // 제외할 패키지/프리픽스 설정
        if (className != null
                && !className.startsWith("io/valvadex/android/agent/instrumentation/httpclient")
                && !className.startsWith("com/valvadex/android/plugin")
                && !className.startsWith("java/")
                && !className.startsWith("javax/")
                && !className.startsWith("kotlin/")
                && !className.startsWith("kotlinx/")) {
            return true;
        }
        return false;
    }
}
