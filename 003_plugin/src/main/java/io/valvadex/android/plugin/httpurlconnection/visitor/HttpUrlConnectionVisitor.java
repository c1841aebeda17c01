/*
 * Rewrites each call to URL.openConnection() in a visited method so its result passes through
 * HttpUrlConnectionInstrumentation.wrap before the caller sees it. Every method gets an adapter
 * except those in the agent's own httpurlconnection instrumentation package, and a null class name
 * lets methods pass through untouched.
 */
package io.valvadex.android.plugin.httpurlconnection.visitor;

import io.valvadex.android.plugin.common.visitor.BaseValvadexVisitor;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class HttpUrlConnectionVisitor extends BaseValvadexVisitor {

    public HttpUrlConnectionVisitor(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name,
                                     String desc, String signature,
                                     String[] exceptions) {
        // className is inherited from BaseValvadexVisitor. Without it the prefix test cannot run,
        // so the method is logged and left unchanged.
        if (className == null) {
            System.err.println("[Valvadex] ⚠ className == null in visitMethod for method: " + name);
            return super.visitMethod(access, name, desc, signature, exceptions);
        }

        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // Instrumentation 클래스 자체는 제외
        if (className.startsWith("io/valvadex/android/agent/instrumentation/httpurlconnection")) {
            // Returning the plain visitor leaves the agent's own wrapper code without wrap calls.
            return mv;
        }

        return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
            @Override
            public void visitMethodInsn(
                    int opcode,
                    String owner,
                    String methodName,
                    String methodDesc,
                    boolean isInterface) {

                // The descriptor test matches only the no-argument overload: openConnection() has
                // ()Ljava/net/URLConnection;, while openConnection(Proxy) starts with
                // (Ljava/net/Proxy; and is left alone. URL is final, so java/net/URL is the owner
                // at every such call site.
                boolean isOpenConnection =
                        opcode == Opcodes.INVOKEVIRTUAL
                                && "java/net/URL".equals(owner)
                                && "openConnection".equals(methodName)
                                && methodDesc.startsWith("()Ljava/net/");

                // wrap takes and returns the URLConnection as it is, so a non-HTTP connection
                // (file:, jar:) passes unchanged. The stack is unchanged afterwards: one
                // URLConnection in, one out.
                if (isOpenConnection) {
                    // 원본 호출
                    super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface);
                    // 정적 wrap 호출
                    super.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            "io/valvadex/android/agent/instrumentation/httpurlconnection/HttpUrlConnectionInstrumentation",
                            "wrap",
                            "(Ljava/net/URLConnection;)Ljava/net/URLConnection;",
                            false
                    );
                } else {
                    // Other calls, including the Proxy overload, are emitted as they came in.
                    super.visitMethodInsn(opcode, owner, methodName, methodDesc, isInterface);
                }
            }
        };
    }
}
