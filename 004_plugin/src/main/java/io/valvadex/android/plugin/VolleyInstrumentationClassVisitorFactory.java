/*
 * Rewrites call sites in every non-agent class so that Volley request submission and listener
 * callbacks report to the agent's VolleyInstrumentation. Every method is wrapped in
 * VolleyMethodVisitor, whose visitMethodInsn recognises three calls by opcode, owner and
 * descriptor. After RequestQueue.add, the returned Request is passed to onRequest. Before
 * interface calls to Response$Listener.onResponse and Response$ErrorListener.onErrorResponse, the
 * argument is handed to an enter hook and then an exit hook. Anything else is forwarded unchanged.
 */
package io.valvadex.android.plugin;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Volley 계측을 위한 ClassVisitor 팩토리
 *
 * 모든 클래스를 검사하여 Volley 관련 호출을 자동으로 계측합니다.
 */
public abstract class VolleyInstrumentationClassVisitorFactory
    implements AsmClassVisitorFactory<BaseInstrumentationParameters> {

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor classVisitor) {
        return new VolleyClassVisitor(classVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        // Classes whose name starts with the agent instrumentation prefix are skipped; all others
        // are scanned because Volley calls can occur in any method.
        String className = classData.getClassName();

        // 계측 라이브러리 자체는 제외
        if (className.startsWith("io.valvadex.android.agent.instrumentation")) {
            return false;
        }

        // 모든 클래스에 대해 계측 검사 (Volley 메서드 호출을 찾기 위해)
        return true;
    }

    /**
     * Volley 클래스 변환기
     */
    private static class VolleyClassVisitor extends ClassVisitor {

        private String className;

        public VolleyClassVisitor(ClassVisitor classVisitor) {
            super(Opcodes.ASM9, classVisitor);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            // Each method gets its own adapter; the class name is passed along, but the matching
            // below depends only on each call instruction.
            return new VolleyMethodVisitor(mv, access, name, descriptor, className);
        }
    }

    /**
     * Volley 메서드 변환기
     */
    private static class VolleyMethodVisitor extends AdviceAdapter {

        private final String className;

        protected VolleyMethodVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor, String className) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.className = className;
        }

        /**
         * Each branch emits the original call exactly once and returns, so the fallback at the end
         * only handles unmatched calls.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            // RequestQueue.add() 호출을 감지
            if (opcode == INVOKEVIRTUAL && "com/android/volley/RequestQueue".equals(owner) &&
                "add".equals(name) && "(Lcom/android/volley/Request;)Lcom/android/volley/Request;".equals(descriptor)) {

                // 원래 메서드 호출
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

                // Request 객체를 복사
                super.visitInsn(DUP);

                // VolleyInstrumentation.onRequest(Request) 호출
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                                    "onRequest", "(Lcom/android/volley/Request;)V", false);
                // For add: after the call the stack holds the returned request; DUP makes a copy
                // that onRequest consumes, leaving the request for the caller's code as before.
                return;
            }

            // Response$Listener.onResponse() 호출을 감지
            if (opcode == INVOKEINTERFACE && "com/android/volley/Response$Listener".equals(owner) &&
                "onResponse".equals(name) && "(Ljava/lang/Object;)V".equals(descriptor)) {

                // Response 객체를 복사
                super.visitInsn(DUP);

                // VolleyInstrumentation.onResponseEnter(Object) 호출
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                                    "onResponseEnter", "(Ljava/lang/Object;)V", false);

                // Response 객체를 다시 복사
                super.visitInsn(DUP);

                // VolleyInstrumentation.onResponseExit(Object) 호출
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                                    "onResponseExit", "(Ljava/lang/Object;)V", false);

                // 원래 메서드 호출
                super.visitMethodInsn(opcode, owner, name, descriptor, true);
                // For onResponse: the stack holds listener, response. Each DUP copies the
                // response, and onResponseEnter then onResponseExit each consume one copy, so both
                // hooks run before the listener is invoked and the stack is listener, response
                // again for the real call.
                return;
            }

            // Response$ErrorListener.onErrorResponse() 호출을 감지
            if (opcode == INVOKEINTERFACE && "com/android/volley/Response$ErrorListener".equals(owner) &&
                "onErrorResponse".equals(name) && "(Lcom/android/volley/VolleyError;)V".equals(descriptor)) {

                // VolleyError 객체를 복사
                super.visitInsn(DUP);

                // VolleyInstrumentation.onErrorEnter(VolleyError) 호출
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                                    "onErrorEnter", "(Lcom/android/volley/VolleyError;)V", false);

                // VolleyError 객체를 다시 복사
                super.visitInsn(DUP);

                // VolleyInstrumentation.onErrorExit(VolleyError) 호출
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
                                    "onErrorExit", "(Lcom/android/volley/VolleyError;)V", false);

                // 원래 메서드 호출
                super.visitMethodInsn(opcode, owner, name, descriptor, true);
                // Same stack handling for onErrorResponse with the VolleyError on top; only call
                // sites typed as the ErrorListener interface match, while a call on a concrete
                // listener class uses INVOKEVIRTUAL and another owner and is left alone.
                return;
            }

            // 기본적으로 원래 메서드 호출
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }
}
