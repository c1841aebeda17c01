package io.valvadex.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.transform.Transform;
import com.example.app.SampleCalls;

import io.valvadex.android.plugin.fragment.legacy.FragmentTransform;
import io.valvadex.android.plugin.fragment.visitor.FragmentVisitorFactory;
import io.valvadex.android.plugin.httpclient.legacy.HttpClientBuilderTransform;
import io.valvadex.android.plugin.httpclient.visitor.HttpClientVisitorFactory;
import io.valvadex.android.plugin.httpurlconnection.legacy.HttpUrlConnectionTransform;
import io.valvadex.android.plugin.httpurlconnection.visitor.HttpUrlConnectionVisitorFactory;
import io.valvadex.android.plugin.okhttp.legacy.OkHttpClientBuilderTransform;
import io.valvadex.android.plugin.okhttp.visitor.OkHttpVisitorFactory;
import io.valvadex.android.plugin.stacktrace.legacy.CallStackTraceTransform;
import io.valvadex.android.plugin.stacktrace.visitor.CallStackTraceVisitorFactory;
import io.valvadex.android.plugin.volley.legacy.VolleyTransform;
import io.valvadex.android.plugin.volley.visitor.VolleyVisitorFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.gradle.api.logging.Logging;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Each rewrite, by its legacy transform (handed the class as AGP 7 does) and by its visitor factory
 * (as AGP 8 does): the calls it injects must resolve to the agent's hooks.
 */
public class RewriteTest {

    private static final String HOOKS = "io/valvadex/android/agent/instrumentation/";

    /** A visitor factory, made by Gradle's object factory as AGP makes it. */
    private static <T> T factory(Class<T> type) throws Exception {
        return GradleHost.androidApp().getObjects().newInstance(type);
    }

    private static byte[] rewritten(Transform transform, Class<?> sample) throws Exception {
        String name = sample.getName().replace('.', '/');
        File in = Files.createTempDirectory("classes").toFile();
        File classFile = new File(in, name + ".class");
        classFile.getParentFile().mkdirs();
        Files.write(classFile.toPath(), AgentHooks.bytesOf(sample));

        File out = AgpPart.run(transform, in, Files.createTempDirectory("rewritten").toFile());
        return AgpPart.classesIn(out).get(name);
    }

    private static List<String> byTransform(Transform transform, Class<?> sample) throws Exception {
        return AgentHooks.resolvedAgentCalls(rewritten(transform, sample));
    }

    private static List<String> byFactory(AsmClassVisitorFactory<?> factory, Class<?> sample) throws Exception {
        ClassData data = (ClassData) Proxy.newProxyInstance(ClassData.class.getClassLoader(),
                new Class<?>[] {ClassData.class},
                (self, method, args) -> method.getName().equals("getClassName") ? sample.getName() : Collections.emptyList());
        ClassContext context = (ClassContext) Proxy.newProxyInstance(ClassContext.class.getClassLoader(),
                new Class<?>[] {ClassContext.class}, (self, method, args) -> data);
        assertTrue(factory.isInstrumentable(data));

        ClassReader reader = new ClassReader(AgentHooks.bytesOf(sample));
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(factory.createClassVisitor(context, writer), ClassReader.EXPAND_FRAMES);
        return AgentHooks.resolvedAgentCalls(writer.toByteArray());
    }

    private static void assertBothRewrite(Class<?> sample, Transform transform, AsmClassVisitorFactory<?> factory,
                                          List<String> expected) throws Exception {
        assertEquals(expected, byTransform(transform, sample));
        assertEquals(expected, byFactory(factory, sample));
    }

    @Test
    public void fragmentLifecycleMethodsCallTheFragmentCallback() throws Exception {
        List<String> legacy = byTransform(new FragmentTransform(), SampleCalls.SettingsFragment.class);
        List<String> factory = byFactory(factory(FragmentVisitorFactory.class), SampleCalls.SettingsFragment.class);

        assertEquals(legacy, factory);
        for (String step : List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy")) {
            assertTrue(legacy.contains(HOOKS + "fragment/FragmentCallback." + step + "Enter (Ljava/lang/Object;)V"));
            assertTrue(legacy.contains(HOOKS + "fragment/FragmentCallback." + step + "Exit (Ljava/lang/Object;)V"));
        }
    }

    @Test
    public void builtOkHttpClientsPassThroughTheAgentsWrap() throws Exception {
        assertBothRewrite(SampleCalls.OkHttpCaller.class,
                new OkHttpClientBuilderTransform(Logging.getLogger(RewriteTest.class)),
                factory(OkHttpVisitorFactory.class),
                List.of("static " + HOOKS + "okhttp/OkHttp3Instrumentation.wrap (Lokhttp3/OkHttpClient;)Lokhttp3/OkHttpClient;"));
    }

    @Test
    public void openedConnectionsPassThroughTheAgentsWrap() throws Exception {
        assertBothRewrite(SampleCalls.UrlCaller.class, new HttpUrlConnectionTransform(),
                factory(HttpUrlConnectionVisitorFactory.class),
                List.of("static " + HOOKS + "httpurlconnection/HttpUrlConnectionInstrumentation.wrap"
                        + " (Ljava/net/URLConnection;)Ljava/net/URLConnection;"));

        // A connection that is not HTTP comes back as it is.
        byte[] rewritten = rewritten(new HttpUrlConnectionTransform(), SampleCalls.UrlCaller.class);
        Class<?> caller = new ClassLoader(RewriteTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(SampleCalls.UrlCaller.class.getName(), rewritten, 0, rewritten.length);
            }
        }.define();
        Method open = caller.getDeclaredMethod("open", URL.class);
        open.setAccessible(true);
        File data = File.createTempFile("data", ".txt");
        Files.write(data.toPath(), new byte[] {65});
        URLConnection file = (URLConnection) open.invoke(caller.getConstructor().newInstance(), data.toURI().toURL());
        assertEquals(65, file.getInputStream().read());
    }

    @Test
    public void newDefaultHttpClientsPassThroughTheAgentsWrap() throws Exception {
        assertBothRewrite(SampleCalls.ApacheCaller.class, new HttpClientBuilderTransform(),
                factory(HttpClientVisitorFactory.class),
                List.of("static " + HOOKS + "httpclient/ApacheHttpClientInstrumentation.wrap"
                        + " (Lorg/apache/http/client/HttpClient;)Lorg/apache/http/client/HttpClient;"));
    }

    @Test
    public void queuedVolleyRequestsAndTheirListenersReportToTheAgent() throws Exception {
        String volley = "static " + HOOKS + "volley/VolleyInstrumentation.";
        assertBothRewrite(SampleCalls.VolleyCaller.class, new VolleyTransform(),
                factory(VolleyVisitorFactory.class),
                List.of(volley + "onRequest (Lcom/android/volley/Request;)V",
                        volley + "onResponseEnter (Ljava/lang/Object;)V",
                        volley + "onResponseExit (Ljava/lang/Object;)V",
                        volley + "onErrorEnter (Ljava/lang/Object;)V",
                        volley + "onErrorExit (Ljava/lang/Object;)V"));
    }

    @Test
    public void plainMethodsReportTheirEntryAndExitToTheCallStackTracer() throws Exception {
        String tracer = "static " + HOOKS + "stacktrace/CallStackTracer.";
        assertBothRewrite(SampleCalls.PlainCaller.class, new CallStackTraceTransform(),
                factory(CallStackTraceVisitorFactory.class),
                List.of(tracer + "onEnter (Ljava/lang/String;Ljava/lang/String;)V",
                        tracer + "onExit (Ljava/lang/String;Ljava/lang/String;)V"));
    }
}
