package io.valvadex.android.plugin.volley.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import io.valvadex.android.plugin.common.transform.BaseVisitorFactory;

import org.objectweb.asm.ClassVisitor;

/**
 * Builds one VolleyVisitor per class and takes no build parameters.
 */
public abstract class VolleyVisitorFactory implements AsmClassVisitorFactory<InstrumentationParameters.None> {

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor nextClassVisitor) {
        return new VolleyVisitor(nextClassVisitor);
    }

    /**
     * Only the Volley hook classes and the java, javax, kotlin and kotlinx packages are excluded.
     * Every other class is visited, and matching happens per call site.
     */
    @Override
    public boolean isInstrumentable(ClassData classData) {
        // In slash form, as the prefixes below are.
        String className = BaseVisitorFactory.internalName(classData);
        
        // Null check for safety
        if (className == null) return false;
        
        // Skip Valvadex's own instrumentation classes
        if (className.startsWith("io/valvadex/android/agent/instrumentation/volley")) {
            // Rewriting the hook classes would wrap calls made inside the hooks in calls back to
            // those same hooks.
            return false;
        }
        
        // Skip system classes
        if (className.startsWith("java/") || 
            className.startsWith("javax/") ||
            className.startsWith("kotlin/") ||
            className.startsWith("kotlinx/")) {
            return false;
        }
        
        // We need to instrument any class that uses Volley:
        // 1. Classes implementing Response.Listener or Response.ErrorListener
        // 2. Classes that make Volley requests
        return true;
    }
}
