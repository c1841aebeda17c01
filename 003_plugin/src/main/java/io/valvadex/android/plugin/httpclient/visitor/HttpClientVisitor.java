package io.valvadex.android.plugin.httpclient.visitor;

import io.valvadex.android.plugin.common.visitor.BaseValvadexVisitor;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Rewrites every `new DefaultHttpClient(...)` in a visited class into the agent's
 * `new InstrumentedDefaultHttpClient(...)`, a DefaultHttpClient whose interceptors call
 * ApacheHttpClientInstrumentation, so the caller may keep the client in a DefaultHttpClient.
 */
public class HttpClientVisitor extends BaseValvadexVisitor {

    private static final String INSTRUMENTED =
            "io/valvadex/android/agent/instrumentation/httpclient/InstrumentedDefaultHttpClient";

    public HttpClientVisitor(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name,
                                     String desc, String signature,
                                     String[] exceptions) {
        // Without a class name the exclusion check below cannot run, so the method is left
        // unmodified and only a warning is printed.
        if (className == null) {
            System.err.println("[Valvadex] ⚠ className == null in visitMethod for method: " + name);
            return super.visitMethod(access, name, desc, signature, exceptions);
        }

        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // Instrumentation 클래스나 Valvadex 패키지는 제외
        if (className.startsWith("io/valvadex/android/agent/instrumentation/httpclient") ||
                className.startsWith("com/valvadex/android/plugin")) {
            // Returning the plain visitor keeps the agent's own client classes, the subclass among
            // them, as they are.
            return mv;
        }

        // Any constructor descriptor matches: the subclass has each of DefaultHttpClient's. Only a
        // constructor call that follows its NEW is rewritten, so a subclass's super() stays.
        return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
            private int pendingNews;

            @Override
            public void visitTypeInsn(int opcode, String type) {
                if (opcode == Opcodes.NEW && "org/apache/http/impl/client/DefaultHttpClient".equals(type)) {
                    pendingNews++;
                    type = INSTRUMENTED;
                }
                super.visitTypeInsn(opcode, type);
            }

            @Override
            public void visitMethodInsn(
                    int opcode,
                    String owner,
                    String name,
                    String desc,
                    boolean itf) {

                // 예: INVOKESPECIAL org/apache/http/impl/client/DefaultHttpClient.<init> ()V
                if (opcode == Opcodes.INVOKESPECIAL
                        && "org/apache/http/impl/client/DefaultHttpClient".equals(owner)
                        && "<init>".equals(name)
                        && pendingNews > 0) {
                    pendingNews--;
                    // 계측 서브클래스의 같은 생성자 호출
                    super.visitMethodInsn(opcode, INSTRUMENTED, name, desc, itf);
                }
                else {
                    // 그 외 호출은 원본 그대로
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                }
            }
        };
    }
}
