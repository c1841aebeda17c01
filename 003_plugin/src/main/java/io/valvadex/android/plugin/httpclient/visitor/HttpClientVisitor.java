package io.valvadex.android.plugin.httpclient.visitor;

import io.valvadex.android.plugin.common.visitor.BaseValvadexVisitor;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Rewrites every `new DefaultHttpClient(...)` in a visited class so that the constructed client is
 * passed through ApacheHttpClientInstrumentation.wrap before the caller uses it.
 */
public class HttpClientVisitor extends BaseValvadexVisitor {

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
            // Returning the plain visitor keeps the wrapper classes from being rewritten to wrap
            // their own clients.
            return mv;
        }

        // Any constructor descriptor matches, so every DefaultHttpClient overload is followed by
        // wrap. The constructor runs first, so wrap receives an initialized object; it consumes
        // the reference left on the stack and pushes an HttpClient in its place.
        return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
            // new DefaultHttpClient() 이후에 wrap 호출을 삽입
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
                        && "<init>".equals(name)) {

                    // 원본 생성자 호출
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                    // static wrap(HttpClient) 호출 → HttpClient 반환
                    super.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            "io/valvadex/android/agent/instrumentation/httpclient/ApacheHttpClientInstrumentation",
                            "wrap",
                            "(Lorg/apache/http/client/HttpClient;)Lorg/apache/http/client/HttpClient;",
                            false
                    );
                }
                else {
                    // 그 외 호출은 원본 그대로
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                }
            }
        };
    }
}
