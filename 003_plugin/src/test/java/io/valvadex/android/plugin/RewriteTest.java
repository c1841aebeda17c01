/*
 * Checks each bytecode rewrite of the plugin by both routes it can take: a legacy Transform that
 * AgpPart runs over a temporary classes folder or jar, and an AsmClassVisitorFactory driven
 * directly through ASM with proxied ClassData and ClassContext. Sample classes are read as bytes
 * through AgentHooks, rewritten, and compared by the lists of call strings AgentHooks reports,
 * shaped like "static owner/Class.method descriptor". Some tests also define the rewritten bytes
 * in a fresh class loader and run them, so the result has to load and behave, not just contain the
 * calls.
 */
package io.valvadex.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.transform.Transform;
import com.example.app.SampleCalls;

import io.valvadex.android.agent.instrumentation.fragment.MonitorableFragment;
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
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.gradle.api.logging.Logging;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Each rewrite, by its legacy transform (handed the class as AGP 7 does) and by its visitor factory
 * (as AGP 8 does): the calls it injects must resolve to the agent's hooks.
 */
public class RewriteTest {

    /**
     * Slash-form prefix of the agent's instrumentation package, as class files write internal
     * names; every expected hook string is built on it.
     */
    private static final String HOOKS = "io/valvadex/android/agent/instrumentation/";

    /** A visitor factory, made by Gradle's object factory as AGP makes it. */
    private static <T> T factory(Class<T> type) throws Exception {
        // Each call builds a whole new Android project, and newInstance lets Gradle's object
        // factory create the factory type and fill what it injects.
        return GradleHost.androidApp().getObjects().newInstance(type);
    }

    private static byte[] rewritten(Transform transform, Class<?> sample) throws Exception {
        // The input path comes from the binary name: com.example.app.SampleCalls$SettingsFragment
        // becomes com/example/app/SampleCalls$SettingsFragment, written as that path plus .class.
        return rewritten(transform, sample.getName().replace('.', '/'), AgentHooks.bytesOf(sample));
    }

    private static byte[] rewritten(Transform transform, String name, byte[] classBytes) throws Exception {
        File in = Files.createTempDirectory("classes").toFile();
        File classFile = new File(in, name + ".class");
        // Files.write does not create parent folders, so the package folders are made first or the
        // write fails.
        classFile.getParentFile().mkdirs();
        Files.write(classFile.toPath(), classBytes);

        // The rewritten class is read back under the same slash name it was written with.
        File out = AgpPart.run(transform, in, Files.createTempDirectory("rewritten").toFile());
        return AgpPart.classesIn(out).get(name);
    }

    /** Loads rewritten bytes in place of the sample class. */
    private static Class<?> load(Class<?> sample, byte[] rewritten) {
        // The anonymous loader defines the class itself instead of asking its parent, so the
        // rewritten bytes take the sample's name in place of the compiled class; classes they
        // refer to still load through the test's loader and are the same Class objects the test
        // uses.
        return new ClassLoader(RewriteTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(sample.getName(), rewritten, 0, rewritten.length);
            }
        }.define();
    }

    private static List<String> byTransform(Transform transform, Class<?> sample) throws Exception {
        return AgentHooks.resolvedAgentCalls(rewritten(transform, sample));
    }

    /** A class as AGP describes it, by its dotted name. */
    private static ClassData classData(String name) {
        // Only getClassName answers with the given name; any other ClassData method gets an empty
        // list, so a factory asking for annotations, interfaces or superclasses finds none.
        return (ClassData) Proxy.newProxyInstance(ClassData.class.getClassLoader(),
                new Class<?>[] {ClassData.class},
                (self, method, args) -> method.getName().equals("getClassName") ? name : Collections.emptyList());
    }

    private static List<String> byFactory(AsmClassVisitorFactory<?> factory, Class<?> sample) throws Exception {
        return AgentHooks.resolvedAgentCalls(rewrittenByFactory(factory, sample));
    }

    private static byte[] rewrittenByFactory(AsmClassVisitorFactory<?> factory, Class<?> sample) throws Exception {
        ClassData data = classData(sample.getName());
        // Every ClassContext call returns the same ClassData, so getCurrentClassData gives the
        // sample and loadClassData gives it too, whichever class was asked for.
        ClassContext context = (ClassContext) Proxy.newProxyInstance(ClassContext.class.getClassLoader(),
                new Class<?>[] {ClassContext.class}, (self, method, args) -> data);
        // createClassVisitor does not check isInstrumentable, so the test checks that gate itself
        // before rewriting.
        assertTrue(factory.isInstrumentable(data));

        ClassReader reader = new ClassReader(AgentHooks.bytesOf(sample));
        // COMPUTE_MAXS only recomputes stack and local sizes and writes the frames the visitor
        // chain passes on, so the writer never loads classes to merge types; EXPAND_FRAMES hands
        // visitors every frame uncompressed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(factory.createClassVisitor(context, writer), ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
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

        // Equality comes first, so the contains checks below, run only on the legacy list, hold
        // for the factory list too.
        assertEquals(legacy, factory);
        for (String step : List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy")) {
            // Each of the six steps needs an Enter and an Exit hook taking one Object and
            // returning void; contains ignores their order and any other calls.
            assertTrue(legacy.contains(HOOKS + "fragment/FragmentCallback." + step + "Enter (Ljava/lang/Object;)V"));
            assertTrue(legacy.contains(HOOKS + "fragment/FragmentCallback." + step + "Exit (Ljava/lang/Object;)V"));
        }
    }

    /** A fragment whose onResume picks one of two app types, classes that the plugin cannot load. */
    private static byte[] fragmentWithAppTypesMeetingAtABranch() {
        // Frames are computed here, and ASM's default would load both branch types to find their
        // common superclass; the override answers com/acme/shop/Shape for any pair, since no
        // com/acme/shop class can be loaded.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return "com/acme/shop/Shape";
            }
        };
        writer.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "com/acme/shop/ShapeFragment", null,
                "androidx/fragment/app/Fragment", new String[0]);
        MethodVisitor onResume = writer.visitMethod(Opcodes.ACC_PUBLIC, "onResume", "()V", null, null);
        onResume.visitCode();
        Label square = new Label();
        Label draw = new Label();
        // DCMPL pushes 1 when Math.random() is above 0.0 and 0 when equal, so IFLE jumps to square
        // only for 0.0; a draw of 0.4 gives 1, falls through and builds a Circle.
        onResume.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math", "random", "()D", false);
        onResume.visitInsn(Opcodes.DCONST_0);
        onResume.visitInsn(Opcodes.DCMPL);
        onResume.visitJumpInsn(Opcodes.IFLE, square);
        onResume.visitTypeInsn(Opcodes.NEW, "com/acme/shop/Circle");
        onResume.visitInsn(Opcodes.DUP);
        onResume.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/acme/shop/Circle", "<init>", "()V", false);
        onResume.visitJumpInsn(Opcodes.GOTO, draw);
        onResume.visitLabel(square);
        onResume.visitTypeInsn(Opcodes.NEW, "com/acme/shop/Square");
        onResume.visitInsn(Opcodes.DUP);
        onResume.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/acme/shop/Square", "<init>", "()V", false);
        // The branches meet here with a Circle on one path's stack and a Square on the other's, so
        // the frame at this label needs their common type, Shape.
        onResume.visitLabel(draw);
        onResume.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/acme/shop/Shape", "draw", "()V", false);
        onResume.visitInsn(Opcodes.RETURN);
        onResume.visitMaxs(0, 0);
        onResume.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    @Test
    public void aFragmentWhoseAppTypesMeetAtABranchGetsItsHooksUnderAgp7() throws Exception {
        // The bytes are handed in under their slash name rather than through a Class, as the types
        // here cannot be loaded.
        byte[] rewritten = rewritten(new FragmentTransform(), "com/acme/shop/ShapeFragment",
                fragmentWithAppTypesMeetingAtABranch());

        List<String> calls = AgentHooks.agentCalls(rewritten);
        assertTrue(calls.contains(HOOKS + "fragment/FragmentCallback.onResumeEnter (Ljava/lang/Object;)V"));
        assertTrue(calls.contains(HOOKS + "fragment/FragmentCallback.onResumeExit (Ljava/lang/Object;)V"));
    }

    @Test
    public void aClassNamedLikeAFragmentThatIsNoneHoldsTheMethodOfItsAddedInterface() throws Exception {
        // Casting an instance of the rewritten HelpFragment to MonitorableFragment works only if
        // the rewrite added that interface; the call then needs a setFragmentCallback that accepts
        // null without throwing.
        Class<?> help = load(SampleCalls.HelpFragment.class,
                rewritten(new FragmentTransform(), SampleCalls.HelpFragment.class));
        ((MonitorableFragment) help.getConstructor().newInstance()).setFragmentCallback(null);
    }

    @Test
    public void aJarGoesThroughATransformAsAFolderDoes() throws Exception {
        String name = SampleCalls.SettingsFragment.class.getName().replace('.', '/');
        File jar = File.createTempFile("classes", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(name + ".class"));
            out.write(AgentHooks.bytesOf(SampleCalls.SettingsFragment.class));
        }

        File written = AgpPart.run(new FragmentTransform(), jar,
                new File(Files.createTempDirectory("rewritten").toFile(), "FragmentTransform"));
        // The expected calls are the ones the folder route gives for the same class, so a jar
        // input must come out rewritten the same way.
        assertEquals(byTransform(new FragmentTransform(), SampleCalls.SettingsFragment.class),
                AgentHooks.agentCalls(AgpPart.classesIn(written).get(name)));
    }

    @Test
    public void onTheVisitorPathTheAgentsHooksAndTheRuntimeAreLeftAsTheyAre() throws Exception {
        // Each factory is paired with one agent class by its dotted name; it must refuse that
        // class, and also refuse java.util.ArrayList from the runtime.
        Map<Class<?>, String> hooks = Map.of(
                CallStackTraceVisitorFactory.class, "io.valvadex.android.agent.sdk.TelemetrySdk",
                HttpClientVisitorFactory.class, "io.valvadex.android.agent.instrumentation.httpclient.InstrumentedHttpClient",
                OkHttpVisitorFactory.class, "io.valvadex.android.agent.instrumentation.okhttp.OkHttp3Instrumentation",
                HttpUrlConnectionVisitorFactory.class,
                "io.valvadex.android.agent.instrumentation.httpurlconnection.HttpUrlConnectionInstrumentation",
                VolleyVisitorFactory.class, "io.valvadex.android.agent.instrumentation.volley.VolleyInstrumentation");
        for (Map.Entry<Class<?>, String> hook : hooks.entrySet()) {
            AsmClassVisitorFactory<?> factory = (AsmClassVisitorFactory<?>) factory(hook.getKey());
            // The class name is the failure message, so a failing assertion names the class that
            // was accepted; Map.of has no fixed order, but each pair is checked on its own.
            assertFalse(hook.getValue(), factory.isInstrumentable(classData(hook.getValue())));
            assertFalse(factory.isInstrumentable(classData("java.util.ArrayList")));
        }
    }

    @Test
    public void builtOkHttpClientsPassThroughTheAgentsWrap() throws Exception {
        // The rewrite must add exactly one agent call, the static wrap that takes and returns an
        // OkHttpClient; the logger only goes to the legacy transform's constructor.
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
        Class<?> caller = load(SampleCalls.UrlCaller.class,
                rewritten(new HttpUrlConnectionTransform(), SampleCalls.UrlCaller.class));
        // The method is taken from the loaded copy, a different Class from SampleCalls.UrlCaller,
        // and setAccessible lets the test call it whatever its access.
        Method open = caller.getDeclaredMethod("open", URL.class);
        open.setAccessible(true);
        // A file: URL opens a connection that is not HTTP; the single byte 65 written here must
        // come back from its stream, so the rewritten open still returns a working connection.
        File data = File.createTempFile("data", ".txt");
        Files.write(data.toPath(), new byte[] {65});
        URLConnection file = (URLConnection) open.invoke(caller.getConstructor().newInstance(), data.toURI().toURL());
        assertEquals(65, file.getInputStream().read());
    }

    @Test
    public void newDefaultHttpClientsBecomeTheAgentsInstrumentedSubclass() throws Exception {
        // The subclass constructor is expected twice, so the sample reaches it from two call
        // sites.
        String subclass = HOOKS + "httpclient/InstrumentedDefaultHttpClient.<init> ()V";
        assertBothRewrite(SampleCalls.ApacheCaller.class, new HttpClientBuilderTransform(),
                factory(HttpClientVisitorFactory.class), List.of(subclass, subclass));

        // A caller that keeps the client as a DefaultHttpClient still loads and runs.
        Class<?> caller = load(SampleCalls.ApacheCaller.class,
                rewritten(new HttpClientBuilderTransform(), SampleCalls.ApacheCaller.class));
        Method concrete = caller.getDeclaredMethod("concrete");
        concrete.setAccessible(true);
        // Invoking concrete on the loaded copy shows the rewritten class loads and runs, and the
        // object it returns must be of the agent's class.
        assertEquals("InstrumentedDefaultHttpClient",
                concrete.invoke(caller.getConstructor().newInstance()).getClass().getSimpleName());
    }

    @Test
    public void queuedVolleyRequestsAndTheirListenersReportToTheAgent() throws Exception {
        String volley = "static " + HOOKS + "volley/VolleyInstrumentation.";
        // Five hooks in this order: onRequest with the queued Request, then enter and exit for
        // response delivery and for error delivery, each given one Object.
        assertBothRewrite(SampleCalls.VolleyCaller.class, new VolleyTransform(),
                factory(VolleyVisitorFactory.class),
                List.of(volley + "onRequest (Lcom/android/volley/Request;)V",
                        volley + "onResponseEnter (Ljava/lang/Object;)V",
                        volley + "onResponseExit (Ljava/lang/Object;)V",
                        volley + "onErrorEnter (Ljava/lang/Object;)V",
                        volley + "onErrorExit (Ljava/lang/Object;)V"));

        // Each listener runs between its enter and exit hooks.
        List<String> delivery = List.of(volley + "onResponseEnter (Ljava/lang/Object;)V",
                "com/android/volley/Response$Listener.onResponse (Ljava/lang/Object;)V",
                volley + "onResponseExit (Ljava/lang/Object;)V",
                volley + "onErrorEnter (Ljava/lang/Object;)V",
                "com/android/volley/Response$ErrorListener.onErrorResponse (Lcom/android/volley/VolleyError;)V",
                volley + "onErrorExit (Ljava/lang/Object;)V");
        // Both the transform's and the factory's bytes are searched for delivery as one unbroken
        // run among all calls; indexOfSubList gives -1 if any other call sits between two of its
        // steps or the error block does not directly follow the response block.
        for (byte[] bytes : List.of(rewritten(new VolleyTransform(), SampleCalls.VolleyCaller.class),
                rewrittenByFactory(factory(VolleyVisitorFactory.class), SampleCalls.VolleyCaller.class))) {
            assertTrue(Collections.indexOfSubList(AgentHooks.calls(bytes), delivery) >= 0);
        }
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
