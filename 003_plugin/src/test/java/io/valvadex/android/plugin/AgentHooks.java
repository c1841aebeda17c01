package io.valvadex.android.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Test helper: reads classes and checks the calls that a rewrite injects into the agent. */
public final class AgentHooks {
    private static final String AGENT = "io/valvadex/android/agent/";

    private AgentHooks() {
    }

    public static byte[] bytesOf(Class<?> type) throws IOException {
        return bytesOf(type.getName().replace('.', '/'));
    }

    private static byte[] bytesOf(String internalName) throws IOException {
        try (InputStream in = AgentHooks.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            assertNotNull("no class " + internalName, in);
            return in.readAllBytes();
        }
    }

    /** Every static call that the class makes into the agent, as "owner.name descriptor". */
    public static List<String> agentCalls(byte[] classBytes) {
        List<String> calls = new ArrayList<>();
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String method, String d, boolean itf) {
                        if (op == Opcodes.INVOKESTATIC && owner.startsWith(AGENT)) {
                            calls.add(owner + "." + method + " " + d);
                        }
                    }
                };
            }
        }, 0);
        return calls;
    }

    /** The class's calls into the agent, after checking that each names a static method the agent holds. */
    public static List<String> resolvedAgentCalls(byte[] classBytes) throws IOException {
        List<String> calls = agentCalls(classBytes);
        for (String call : calls) {
            String owner = call.substring(0, call.lastIndexOf('.', call.indexOf(' ')));
            String method = call.substring(owner.length() + 1, call.indexOf(' '));
            String desc = call.substring(call.indexOf(' ') + 1);
            boolean[] found = {false};
            new ClassReader(bytesOf(owner)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String d, String sig, String[] exc) {
                    if (name.equals(method) && d.equals(desc) && (access & Opcodes.ACC_STATIC) != 0) {
                        found[0] = true;
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            assertTrue("the agent holds no static " + call, found[0]);
        }
        return calls;
    }
}
