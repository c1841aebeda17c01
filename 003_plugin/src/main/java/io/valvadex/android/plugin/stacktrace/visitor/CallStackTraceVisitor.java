/*
 * Inserts CallStackTracer.onEnter and onExit calls around the body of each eligible method,
 * passing the class's internal name and the method name. visitMethod returns the plain visitor for
 * excluded packages, for native, abstract and synthetic methods, and for constructors and static
 * initializers. Every other method gets an AdviceAdapter whose hooks push the two strings and call
 * the static tracer.
 */
package io.valvadex.android.plugin.stacktrace.visitor;

import io.valvadex.android.plugin.common.visitor.BaseValvadexVisitor;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * ASM ClassVisitor for CallStackTracer.onEnter / onExit instrumentation.
 * Adds calls at method entry and exit of instrumented methods.
 */
public class CallStackTraceVisitor extends BaseValvadexVisitor {

	/**
	 * Matched as plain prefixes after slashes become dots, e.g. kotlin/collections/CollectionsKt
	 * becomes kotlin.collections.CollectionsKt and matches kotlin.; the first entry has no
	 * trailing dot, so any name starting with it matches.
	 */
	private final List<String> excludedPackages = Arrays.asList(
			"io.valvadex.android.agent",
			"java.",
			"javax.",
			"kotlin.",
			"android.",
			"androidx.",
			"sun."
	);

	public CallStackTraceVisitor(ClassVisitor classVisitor) {
		super(Opcodes.ASM9, classVisitor);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {

		if (className == null) {
			System.err.println("[Valvadex] \u26a0 className == null in visitMethod for method: " + name);
			return super.visitMethod(access, name, descriptor, signature, exceptions);
		}
		MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

		// Skip excluded packages, listed in dotted form while className is in slash form
		for (String prefix : excludedPackages) {
			if (className.replace('/', '.').startsWith(prefix)) {
				return mv;
			}
		}

		// Skip native, abstract, synthetic methods and constructors
		if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) != 0) {
			return mv;
		}
		if (name.equals("<init>") || name.equals("<clinit>")) {
			return mv;
		}

		return new AdviceAdapter(Opcodes.ASM9, mv, access, name, descriptor) {

			@Override
			protected void onMethodEnter() {
				// Load className and methodName as String constants
				visitLdcInsn(CallStackTraceVisitor.this.className);
				// The class constant is in slash form, so for method run in com/example/Foo the
				// tracer receives com/example/Foo and run.
				visitLdcInsn(name);
				visitMethodInsn(INVOKESTATIC,
						"io/valvadex/android/agent/instrumentation/stacktrace/CallStackTracer",
						"onEnter",
						"(Ljava/lang/String;Ljava/lang/String;)V",
						false
				);
			}

			// AdviceAdapter calls this before each return instruction and each athrow, so each
			// such exit pushes the same pair as the entry.
			@Override
			protected void onMethodExit(int opcode) {
				visitLdcInsn(CallStackTraceVisitor.this.className);
				visitLdcInsn(name);
				visitMethodInsn(INVOKESTATIC,
						"io/valvadex/android/agent/instrumentation/stacktrace/CallStackTracer",
						"onExit",
						"(Ljava/lang/String;Ljava/lang/String;)V",
						false
				);
			}
		};
	}
}
