package io.valvadex.android.plugin.common.visitor;

import org.objectweb.asm.ClassVisitor;

/**
 * Base of every Valvadex class visitor: it records the visited class's internal name (slash form,
 * e.g. "com/example/MainActivity") in {@link #className} for the subclasses.
 */
public class BaseValvadexVisitor extends ClassVisitor {

    protected String className;

    public BaseValvadexVisitor(int api, ClassVisitor classVisitor) {
        super(api, classVisitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }
}
