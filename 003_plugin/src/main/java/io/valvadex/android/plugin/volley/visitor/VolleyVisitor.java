package io.valvadex.android.plugin.volley.visitor;

import io.valvadex.android.plugin.common.visitor.BaseValvadexVisitor;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Rewrites call sites of RequestQueue.add and of the Volley listener callbacks in any visited
 * class so that they also call VolleyInstrumentation hooks.
 */
public class VolleyVisitor extends BaseValvadexVisitor {

    public VolleyVisitor(ClassVisitor classVisitor) {
        super(Opcodes.ASM9, classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // className is inherited from the base visitor; while it is null, the method is emitted
        // unchanged.
        if (className == null) {
            System.err.println("[Valvadex] ⚠ className not yet initialized in visitMethod() — skipping method $name");
            return mv;
        }

        // Instrumentation 클래스 자체는 계측하지 않음
        if (className.startsWith("io/valvadex/android/agent/instrumentation/volley")) {
            return mv;
        }

        // Each method gets its own adapter. Only call instructions are rewritten; every other
        // instruction passes through as is.
        return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {

            // A call matches only on this exact opcode, owner and descriptor. A call whose owner
            // is a RequestQueue subclass or a concrete listener class is left untouched.
            @Override
            public void visitMethodInsn(int opcode, String owner, String methodName, String methodDesc, boolean isInterface) {
                // ========== RequestQueue.add() 계측 ==========
                if (opcode == Opcodes.INVOKEVIRTUAL && "com/android/volley/RequestQueue".equals(owner) &&
                    "add".equals(methodName) &&
                    "(Lcom/android/volley/Request;)Lcom/android/volley/Request;".equals(methodDesc)) {

                    super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface); // 원본 호출
                    // add() leaves the Request on the stack. onRequest consumes the copy, so the
                    // caller still receives the original return value.
                    super.visitInsn(Opcodes.DUP); // 결과 복제
                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                            "onRequest", "(Lcom/android/volley/Request;)V", false);
                    // Return here so the default branch below does not emit the original call a
                    // second time.
                    return;
                }

                // ========== Response$Listener.onResponse() 계측 ==========
                if (opcode == Opcodes.INVOKEINTERFACE &&
                        "com/android/volley/Response$Listener".equals(owner) &&
                        "onResponse".equals(methodName) &&
                        "(Ljava/lang/Object;)V".equals(methodDesc)) {

                    // The stack holds the listener, then the response, so DUP copies the response.
                    // Each hook consumes its own copy: the enter hook before the original call and
                    // the exit hook after it.
                    super.visitInsn(Opcodes.DUP);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                            "onResponseEnter", "(Ljava/lang/Object;)V", false);
                    // DUP_X1 puts a copy under the listener, left for the exit hook once the
                    // original call has run.
                    super.visitInsn(Opcodes.DUP_X1);
                    super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface); // 원본 호출
                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                            "onResponseExit", "(Ljava/lang/Object;)V", false);
                    return;
                }

                // ========== ErrorListener.onErrorResponse() 계측 ==========
                if (opcode == Opcodes.INVOKEINTERFACE &&
                        "com/android/volley/Response$ErrorListener".equals(owner) &&
                        "onErrorResponse".equals(methodName) &&
                        "(Lcom/android/volley/VolleyError;)V".equals(methodDesc)) {

                    // Same stack pattern as onResponse: each DUP copies the VolleyError for one
                    // hook.
                    super.visitInsn(Opcodes.DUP);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                            "onErrorEnter", "(Ljava/lang/Object;)V", false);
                    // DUP_X1 puts a copy under the listener, left for the exit hook once the
                    // original call has run.
                    super.visitInsn(Opcodes.DUP_X1);
                    super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface); // 원본 호출
                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                            "onErrorExit", "(Ljava/lang/Object;)V", false);
                    return;
                }

                // 기본 메서드 호출
                super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface);
            }
        };
    }
}
