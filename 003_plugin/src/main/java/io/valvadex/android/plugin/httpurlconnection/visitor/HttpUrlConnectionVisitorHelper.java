/*
 * Runs one class file through HttpUrlConnectionVisitor for the legacy transform and returns the
 * new bytes; COMPUTE_MAXS recomputes max stack and locals.
 */
package io.valvadex.android.plugin.httpurlconnection.visitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class HttpUrlConnectionVisitorHelper {
    public byte[] transformClass(byte[] bytecode) {
        ClassReader cr = new ClassReader(bytecode);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        HttpUrlConnectionVisitor cv = new HttpUrlConnectionVisitor(cw);
        cr.accept(cv, ClassReader.SKIP_FRAMES);
        return cw.toByteArray();
    }
}
