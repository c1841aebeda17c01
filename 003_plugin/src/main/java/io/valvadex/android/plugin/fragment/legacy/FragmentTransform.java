package io.valvadex.android.plugin.fragment.legacy;

import io.valvadex.android.plugin.common.transform.BaseTransform;
import io.valvadex.android.plugin.fragment.visitor.FragmentVisitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * Transform that uses FragmentVisitor to instrument Fragment classes
 */
public class FragmentTransform extends BaseTransform {
    
    public FragmentTransform() {
        super("FragmentTransform");
    }
    
    @Override
    protected byte[] transformClass(byte[] classBytes) {
        try {
            ClassReader reader = new ClassReader(classBytes);
            
            String className = reader.getClassName();
            // Classes not selected are returned as the same array; only the class header has been
            // read.
            if (!shouldTransformFragment(className)) {
                return classBytes;
            }
            
            // As in FragmentVisitorHelper: the injected calls add no branch, so the frames read stay
            // valid and only max stack and locals are recomputed. No class needs loading, which
            // the app's and Android's classes could not be from here.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            ClassVisitor visitor = new FragmentVisitor(writer);
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            
            return writer.toByteArray();
            
        } catch (Exception e) {
            // Any parse or write failure keeps the class as it was instead of failing the build.
            System.err.println("▶▶▶ FragmentTransform error: " + e.getMessage());
            return classBytes; // Return original on error
        }
    }
    
    private boolean shouldTransformFragment(String className) {
        if (className == null) return false;
        
        // Names here are internal and slash-separated, e.g. "com/app/HomeFragment", so the package
        // prefixes end in "/".
        return className.endsWith("Fragment")
            && !className.startsWith("androidx/")
            && !className.startsWith("android/")
            && !shouldExclude(className);
    }
}
