/*
 * Runs OkHttpVisitor over one class file's bytes and returns the rewritten class, skipping frames
 * on read and recomputing max stack and locals on write.
 */
package io.valvadex.android.plugin.okhttp.visitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * make instrumented class
 * */
public class OkHttpVisitorHelper {
    public byte[] transformClass(byte[] classBytes) {
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        OkHttpVisitor cv = new OkHttpVisitor(cw);
        cr.accept(cv, ClassReader.SKIP_FRAMES);
        return cw.toByteArray();
    }
}
