/*
 * Plugs FragmentVisitor into the Android Gradle Plugin's ASM instrumentation, one visitor per
 * class chained to the next. isInstrumentable filters on dotted names: only classes whose name
 * ends in Fragment and lies outside android. and androidx. reach the visitor, so an annotated
 * class with another name is not changed.
 */
package io.valvadex.android.plugin.fragment.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import org.objectweb.asm.ClassVisitor;

public abstract class FragmentVisitorFactory implements AsmClassVisitorFactory<InstrumentationParameters.None> {
    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor nextClassVisitor) {
        return new FragmentVisitor(nextClassVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        String className = classData.getClassName();
        return className != null
                && className.endsWith("Fragment")
                && !className.startsWith("androidx.")
                && !className.startsWith("android.");
    }
}
