package io.valvadex.android.plugin.stacktrace.visitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Helper for Legacy Transform API to instrument call stack tracing.
 */
public class CallStackTraceVisitorHelper {

	public byte[] transformClass(byte[] classBytes) {
		ClassReader cr = new ClassReader(classBytes);
		// COMPUTE_FRAMES normally loads classes to find a common superclass. Answering Object
		// keeps the build from loading application classes.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			@Override
			protected String getCommonSuperClass(final String type1, final String type2) {
				// Don't load classes; just assume Object to avoid crashes
				return "java/lang/Object";
			}
		};
		CallStackTraceVisitor cv = new CallStackTraceVisitor(cw);
		// AdviceAdapter needs expanded frames from the reader.
		cr.accept(cv, ClassReader.EXPAND_FRAMES);
		return cw.toByteArray();
	}
}
