/*
 * Rewrites call sites in every non-agent class so that HttpURLConnection use reports to the
 * agent's HttpUrlConnectionInstrumentation. The class visitor wraps every method in
 * HttpUrlConnectionMethodVisitor, which overrides visitMethodInsn. After URL.openConnection it
 * passes the result, when it is an HttpURLConnection, to instrumentHttpURLConnection. Before
 * connect, getInputStream and getErrorStream on connection-like owners, it hands a copy of the
 * receiver to a matching static hook. All other instructions are forwarded unchanged.
 */
package io.valvadex.android.plugin;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * HttpUrlConnection 계측을 위한 ClassVisitor 팩토리
 *
 * URL.openConnection() 메서드를 통해 생성된 HttpURLConnection 객체를 자동으로 계측합니다.
 */
public abstract class HttpUrlConnectionInstrumentationClassVisitorFactory
    implements AsmClassVisitorFactory<BaseInstrumentationParameters> {

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor classVisitor) {
        return new HttpUrlConnectionClassVisitor(classVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        // Every class outside the agent instrumentation prefix is accepted, since calls to URL and
        // connection methods can appear anywhere.
        String className = classData.getClassName();

        // 계측 라이브러리 자체는 제외
        if (className.startsWith("io.valvadex.android.agent.instrumentation")) {
            return false;
        }

        // 모든 클래스에 대해 계측 검사 (URL.openConnection() 호출을 찾기 위해)
        return true;
    }

    /**
     * HttpUrlConnection 클래스 변환기
     */
    private static class HttpUrlConnectionClassVisitor extends ClassVisitor {

        private String className;

        public HttpUrlConnectionClassVisitor(ClassVisitor classVisitor) {
            super(Opcodes.ASM9, classVisitor);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Every method is wrapped regardless of its name, because the rewrite targets call
            // instructions inside bodies rather than particular methods.
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

            // URL.openConnection() 호출을 감지하여 변환
            return new HttpUrlConnectionMethodVisitor(mv, access, name, descriptor, className);
        }
    }

    /**
     * HttpUrlConnection 메서드 변환기
     */
    private static class HttpUrlConnectionMethodVisitor extends AdviceAdapter {

        private final String className;

        protected HttpUrlConnectionMethodVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor, String className) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.className = className;
        }

        /**
         * Matching uses the opcode, the owner as written at the call site and the exact
         * descriptor; a connect call whose receiver is typed as java/net/URLConnection has that
         * owner and is forwarded untouched.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            // URL.openConnection() 호출을 감지
            if (opcode == INVOKEVIRTUAL && "java/net/URL".equals(owner) &&
                "openConnection".equals(name) &&
                ("()Ljava/net/URLConnection;".equals(descriptor) || "(Ljava/net/Proxy;)Ljava/net/URLConnection;".equals(descriptor))) {

                // URL.openConnection() 호출
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

                // URLConnection이 HttpURLConnection인지 확인
                Label skipInstrumentation = new Label();
                // Stack after openConnection: conn. DUP and INSTANCEOF leave conn and 0 or 1; IFEQ
                // consumes the flag and, on 0, jumps to the label with conn alone on the stack.
                super.visitInsn(DUP);
                super.visitTypeInsn(INSTANCEOF, "java/net/HttpURLConnection");
                super.visitJumpInsn(IFEQ, skipInstrumentation);

                // HttpURLConnection이면 계측 적용
                super.visitInsn(DUP);
                // On the other path DUP gives conn conn; the cast and the static call replace the
                // copy with the call's result, which POP discards, so both paths reach the label
                // with just the original connection.
                super.visitTypeInsn(CHECKCAST, "java/net/HttpURLConnection");
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/httpurlconnection/HttpUrlConnectionInstrumentation",
                                    "instrumentHttpURLConnection", "(Ljava/net/HttpURLConnection;)Ljava/net/HttpURLConnection;", false);

                // 원래 URLConnection 객체를 스택에 남김
                super.visitInsn(POP);

                super.visitLabel(skipInstrumentation);
                // Returning here keeps the fallback at the end from emitting openConnection a
                // second time.
                return;
            }

            // HttpURLConnection.connect() 호출을 감지
            if (opcode == INVOKEVIRTUAL && isHttpUrlConnectionClass(owner) &&
                "connect".equals(name) && "()V".equals(descriptor)) {

                // The receiver is on top of the stack; DUP gives the hook its own copy, so after
                // the hook the original receiver is still there for connect.
                super.visitInsn(DUP);
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/httpurlconnection/HttpUrlConnectionInstrumentation",
                                    "onConnect", "(Ljava/net/HttpURLConnection;)V", false);

                // 원래 connect() 호출
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                return;
            }

            // HttpURLConnection.getInputStream() 호출을 감지
            if (opcode == INVOKEVIRTUAL && isHttpUrlConnectionClass(owner) &&
                "getInputStream".equals(name) && "()Ljava/io/InputStream;".equals(descriptor)) {

                // Same pattern as connect: the hook runs before getInputStream is called, so it
                // cannot see the stream.
                super.visitInsn(DUP);
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/httpurlconnection/HttpUrlConnectionInstrumentation",
                                    "onGetInputStream", "(Ljava/net/HttpURLConnection;)V", false);

                // 원래 getInputStream() 호출
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                return;
            }

            // HttpURLConnection.getErrorStream() 호출을 감지
            if (opcode == INVOKEVIRTUAL && isHttpUrlConnectionClass(owner) &&
                "getErrorStream".equals(name) && "()Ljava/io/InputStream;".equals(descriptor)) {

                // Again the hook consumes a duplicate receiver before getErrorStream runs.
                super.visitInsn(DUP);
                super.visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/instrumentation/httpurlconnection/HttpUrlConnectionInstrumentation",
                                    "onGetErrorStream", "(Ljava/net/HttpURLConnection;)V", false);

                // 원래 getErrorStream() 호출
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                return;
            }

            // 기본적으로 원래 메서드 호출
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }

        /**
         * Takes slash-form owner names; besides the exact JDK types it accepts classes under
         * com/android/okhttp/internal/huc/ by prefix and any owner ending in HttpURLConnection or
         * HttpsURLConnection, e.g. com/example/MyHttpURLConnection.
         */
        private boolean isHttpUrlConnectionClass(String className) {
            return "java/net/HttpURLConnection".equals(className) ||
                   "javax/net/ssl/HttpsURLConnection".equals(className) ||
                   className.startsWith("com/android/okhttp/internal/huc/") ||
                   className.endsWith("HttpURLConnection") ||
                   className.endsWith("HttpsURLConnection");
        }
    }
}
