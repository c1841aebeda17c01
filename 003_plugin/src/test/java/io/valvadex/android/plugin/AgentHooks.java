/*
 * Test helper that reads class bytes with ASM. bytesOf loads a .class resource from the test
 * classpath, and calls lists every method-call instruction as a string. agentCalls keeps the calls
 * whose owner lies under io/valvadex/android/agent/. resolvedAgentCalls then loads each owner and
 * asserts that it declares a method with the same name, descriptor and static flag, so a rewrite
 * that calls a missing agent method fails.
 */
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

/** Test helper: reads classes and checks the calls that a rewrite makes into the agent. */
public final class AgentHooks {
    /**
     * Internal slash-form prefix; it also matches owners in any subpackage.
     */
    private static final String AGENT = "io/valvadex/android/agent/";

    private AgentHooks() {
    }

    public static byte[] bytesOf(Class<?> type) throws IOException {
        // A binary name such as a$B keeps its '$', so only the dots need to become slashes to give
        // the resource path.
        return bytesOf(type.getName().replace('.', '/'));
    }

    private static byte[] bytesOf(String internalName) throws IOException {
        // Fails with a readable message when the class is missing, instead of a
        // NullPointerException on a null stream.
        try (InputStream in = AgentHooks.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            assertNotNull("no class " + internalName, in);
            return in.readAllBytes();
        }
    }

    /** Every call that the class makes, in order, as "owner.name descriptor", static ones marked "static ". */
    public static List<String> calls(byte[] classBytes) {
        List<String> calls = new ArrayList<>();
        // Flags 0, so method code is visited and every call instruction is seen.
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String method, String d, boolean itf) {
                        // For example "java/net/URL.openConnection ()Ljava/net/URLConnection;",
                        // with "static " in front for an INVOKESTATIC.
                        calls.add((op == Opcodes.INVOKESTATIC ? "static " : "") + owner + "." + method + " " + d);
                    }
                };
            }
        }, 0);
        return calls;
    }

    /** Every call that the class makes into the agent, in the form of calls. */
    public static List<String> agentCalls(byte[] classBytes) {
        List<String> calls = new ArrayList<>();
        for (String call : calls(classBytes)) {
            // Checks both forms, since a static call's string begins with "static ".
            if (call.startsWith(AGENT) || call.startsWith("static " + AGENT)) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** The class's calls into the agent, after checking that the agent holds each such method. */
    public static List<String> resolvedAgentCalls(byte[] classBytes) throws IOException {
        List<String> calls = agentCalls(classBytes);
        for (String call : calls) {
            boolean isStatic = call.startsWith("static ");
            String target = call.substring(isStatic ? "static ".length() : 0);
            // For "static io/valvadex/android/agent/Hooks.track (I)V", target drops "static ",
            // owner is the text before the last dot ahead of the space, method is "track" and desc
            // is "(I)V".
            String owner = target.substring(0, target.lastIndexOf('.', target.indexOf(' ')));
            String method = target.substring(owner.length() + 1, target.indexOf(' '));
            String desc = target.substring(target.indexOf(' ') + 1);
            // A one-element array, so the anonymous visitor can set the result.
            boolean[] found = {false};
            new ClassReader(bytesOf(owner)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String d, String sig, String[] exc) {
                    // The static flag must match as well: a static call to an instance method of
                    // the same name and descriptor does not count.
                    if (name.equals(method) && d.equals(desc) && ((access & Opcodes.ACC_STATIC) != 0) == isStatic) {
                        found[0] = true;
                    }
                    // Returning null skips each method's body; SKIP_CODE already keeps the reader
                    // from parsing code.
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            // One assertion per call, naming the call the agent lacks.
            assertTrue("the agent holds no " + call, found[0]);
        }
        return calls;
    }
}
