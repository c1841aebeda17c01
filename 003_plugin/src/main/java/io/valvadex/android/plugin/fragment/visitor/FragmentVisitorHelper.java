package io.valvadex.android.plugin.fragment.visitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Helper class to transform Fragment classes using FragmentVisitor
 */
public class FragmentVisitorHelper {
    
    public byte[] transformClass(byte[] classBytes) {
        try {
            ClassReader cr = new ClassReader(classBytes);
            // Passing the reader lets methods the visitor leaves alone be copied as they are; only
            // max stack and locals are recomputed.
            ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
            FragmentVisitor visitor = new FragmentVisitor(cw);
            
            cr.accept(visitor, ClassReader.EXPAND_FRAMES);
            
            return cw.toByteArray();
            
        } catch (Exception e) {
            // Not a valid .class file: skip it
            System.err.println("[Valvadex] Skipped invalid class file (not proper .class): " + e.getMessage());
            return classBytes; // 원본 반환
        }
    }
}
