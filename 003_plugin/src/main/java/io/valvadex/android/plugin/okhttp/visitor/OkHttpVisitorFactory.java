/*
 * Connects OkHttpVisitor to the Android Gradle instrumentation API: isInstrumentable picks the
 * classes, and each picked class is rewritten by a new OkHttpVisitor that forwards to the next
 * visitor in the chain.
 */
package io.valvadex.android.plugin.okhttp.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import io.valvadex.android.plugin.common.transform.BaseVisitorFactory;

import org.objectweb.asm.ClassVisitor;

public abstract class OkHttpVisitorFactory implements AsmClassVisitorFactory<InstrumentationParameters.None> {

	public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor nextClassVisitor) {
        return new OkHttpVisitor(nextClassVisitor);
    }

    public boolean isInstrumentable(ClassData classData) {
        // In slash form, as the prefixes below are.
        String className = BaseVisitorFactory.internalName(classData);
        // A null name rejects the class, as do agent okhttp code and JDK, javax, Kotlin and
        // kotlinx classes; every other class passes, Android ones included.
        return className != null &&
                !className.startsWith("io/valvadex/android/agent/instrumentation/okhttp/") &&
                !className.startsWith("java/") &&
				!className.startsWith("javax/") &&
				!className.startsWith("kotlin/") &&
				!className.startsWith("kotlinx/");
    }
}
