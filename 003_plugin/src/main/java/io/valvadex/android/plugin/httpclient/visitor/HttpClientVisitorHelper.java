/*
 * Runs one class file through HttpClientVisitor and returns the rewritten bytes; COMPUTE_MAXS
 * recomputes max stack and locals, and SKIP_FRAMES skips reading stack map frames.
 */
package io.valvadex.android.plugin.httpclient.visitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class HttpClientVisitorHelper {
    public byte[] transformClass(byte[] bytecode) {
        ClassReader cr = new ClassReader(bytecode);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        HttpClientVisitor classVisitor = new HttpClientVisitor(cw);
        cr.accept(classVisitor, ClassReader.SKIP_FRAMES);
        return cw.toByteArray();
    }
}
