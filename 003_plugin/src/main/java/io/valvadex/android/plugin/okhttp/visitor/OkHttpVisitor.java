/*
 * Rewrites bytecode so that clients returned by OkHttpClient.Builder.build() calls pass through
 * OkHttp3Instrumentation.wrap before the calling code gets them. visitMethod gives each method an
 * AdviceAdapter that watches call instructions and adds a static call to wrap right after each
 * matching build() call.
 */
package io.valvadex.android.plugin.okhttp.visitor;

import io.valvadex.android.plugin.common.visitor.BaseValvadexVisitor;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class OkHttpVisitor extends BaseValvadexVisitor {
    public OkHttpVisitor(ClassVisitor classVisitor) {
        super(Opcodes.ASM9, classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
		// The package check below needs the class name inherited from BaseValvadexVisitor, so
		// without it the method is passed on unchanged after a warning on stderr.
		if (className == null) {
			System.err.println("[Valvadex] \u26a0 className == null in visitMethod for method: " + name);
			return super.visitMethod(access, name, descriptor, signature, exceptions);
		}
		MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
		
		// Code in the agent's own okhttp package keeps its build() calls as written, so they are
		// not sent into wrap.
		if (className.startsWith("io/valvadex/android/agent/instrumentation/okhttp/")) {
        	return mv;
        }
		
        return new AdviceAdapter(Opcodes.ASM9, mv, access, name, descriptor) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String methodName, String methodDesc, boolean isInterface) {
				// Only an exact match is rewritten: build() leaves the new client on the stack,
				// wrap takes it and pushes its return value, so the caller stores the wrapped
				// client instead.
				if (opcode == Opcodes.INVOKEVIRTUAL &&
					"okhttp3/OkHttpClient$Builder".equals(owner) &&
					"build".equals(methodName) &&
					"()Lokhttp3/OkHttpClient;".equals(methodDesc)) {

					// 원래 build() 호출 유지
					super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface);

					// wrap(client) 호출 추가
					super.visitMethodInsn(
						Opcodes.INVOKESTATIC,
						"io/valvadex/android/agent/instrumentation/okhttp/OkHttp3Instrumentation",
						"wrap",
						"(Lokhttp3/OkHttpClient;)Lokhttp3/OkHttpClient;",
						false
					);
				} else {
					super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface);
				}
			}
        };
    }
}
