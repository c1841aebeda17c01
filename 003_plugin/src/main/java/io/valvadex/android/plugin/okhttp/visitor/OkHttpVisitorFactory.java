package io.valvadex.android.plugin.okhttp.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import org.objectweb.asm.ClassVisitor;

public abstract class OkHttpVisitorFactory implements AsmClassVisitorFactory<InstrumentationParameters.None> {

	public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor nextClassVisitor) {
        return new OkHttpVisitor(nextClassVisitor);
    }

    /**
     * Classes rejected here never reach OkHttpVisitor. A null name, the agent's okhttp
     * instrumentation package, and JDK and Kotlin classes are excluded.
     */
    public boolean isInstrumentable(ClassData classData) {
        // The build tool names classes with dots, e.g. "com.app.Home"; the prefixes below are in
        // slash form, as ASM names classes, so the name is turned into that form first.
        String className = classData.getClassName() == null ? null : classData.getClassName().replace('.', '/');
        return className != null &&
                !className.startsWith("io/valvadex/android/agent/instrumentation/okhttp/") &&
                !className.startsWith("java/") &&
				!className.startsWith("javax/") &&
				!className.startsWith("kotlin/") &&
				!className.startsWith("kotlinx/");
    }
}
