package io.valvadex.android.plugin.httpurlconnection;

import static org.junit.Assert.assertTrue;

import io.valvadex.android.plugin.httpurlconnection.visitor.HttpUrlConnectionVisitorHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class HttpUrlConnectionVisitorTest {

    /** An app class that opens a connection. */
    static class Caller {
        URLConnection open(URL url) throws IOException {
            return url.openConnection();
        }
    }

    @Test
    public void openConnectionIsFollowedByTheAgentsWrap() throws IOException {
        byte[] rewritten = new HttpUrlConnectionVisitorHelper().transformClass(bytesOf(Caller.class));

        List<String> calls = new ArrayList<>();
        new ClassReader(rewritten).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String method, String d, boolean itf) {
                        calls.add(owner + "." + method + d);
                    }
                };
            }
        }, 0);

        int open = calls.indexOf("java/net/URL.openConnection()Ljava/net/URLConnection;");
        assertTrue(open >= 0);
        assertTrue(calls.get(open + 1).equals("io/valvadex/android/agent/instrumentation/httpurlconnection/"
                + "HttpUrlConnectionInstrumentation.wrap(Ljava/net/HttpURLConnection;)Ljava/net/HttpURLConnection;"));
    }

    static byte[] bytesOf(Class<?> type) throws IOException {
        try (InputStream in = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }
}
