package io.valvadex.android.plugin;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.gradle.api.Project;

/**
 * Plays the part that the Android Gradle plugin plays at build time, and no more: it applies
 * ValvadexAndroidPlugin to a Gradle project (AGP 7 takes the legacy path), hands the given
 * compiled classes to each Transform it registered, one after the other, writes the rewritten
 * classes out and prints each class that got calls into the agent, with those calls.
 *
 * <p>Usage: AgpPart &lt;classes folder or jar&gt; &lt;output folder&gt;
 */
public final class AgpPart {
    private AgpPart() {
    }

    public static void main(String[] args) {
        // Gradle's services keep threads of their own alive, so the JVM is ended either way.
        try {
            rewrite(args);
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void rewrite(String[] args) throws Exception {
        Project project = GradleHost.androidApp();
        project.getPluginManager().apply("io.valvadex.android");
        GradleHost.afterEvaluate(project);

        File input = new File(args[0]);
        File classes = input;
        for (Transform transform : project.getExtensions().getByType(BaseExtension.class).getTransforms()) {
            classes = run(transform, classes, new File(args[1], transform.getName()));
        }

        Map<String, byte[]> before = classesIn(input);
        for (Map.Entry<String, byte[]> rewritten : classesIn(classes).entrySet()) {
            List<String> added = AgentHooks.agentCalls(rewritten.getValue());
            byte[] original = before.get(rewritten.getKey());
            if (original != null) {
                added.removeAll(AgentHooks.agentCalls(original));
            }
            if (!added.isEmpty()) {
                System.out.println(rewritten.getKey());
                added.forEach(call -> System.out.println("  + " + call));
            }
        }
        System.out.println("Rewritten classes: " + classes);
    }

    /** Hands one classes folder or jar to a transform, as AGP does, and returns what it wrote. */
    public static File run(Transform transform, File input, File outputDir) throws Exception {
        File[] written = new File[1];
        TransformOutputProvider outputs = proxy(TransformOutputProvider.class, (method, args) -> {
            // AGP 7.4.2's deleteAll creates its root folder, in which each content location lies.
            if (method.getName().equals("deleteAll")) {
                outputDir.mkdirs();
            }
            if (method.getName().equals("getContentLocation")) {
                written[0] = new File(outputDir, args[3] == Format.JAR ? args[0] + ".jar" : (String) args[0]);
                return written[0];
            }
            return null;
        });
        boolean folder = input.isDirectory();
        Class<? extends QualifiedContent> contentType = folder ? DirectoryInput.class : JarInput.class;
        QualifiedContent content = proxy(contentType, (method, args) -> {
            switch (method.getName()) {
                case "getName": return input.getName().replace(".jar", "");
                case "getFile": return input;
                case "getContentTypes": return TransformManager.CONTENT_CLASS;
                case "getScopes": return Collections.singleton(QualifiedContent.Scope.PROJECT);
                case "getStatus": return Status.ADDED;
                default: return Collections.emptyMap();
            }
        });
        TransformInput transformInput = proxy(TransformInput.class, (method, args) ->
                method.getName().equals("getDirectoryInputs") == folder
                        ? Collections.singletonList(content) : Collections.emptyList());
        TransformInvocation invocation = proxy(TransformInvocation.class, (method, args) -> {
            switch (method.getName()) {
                case "getInputs": return Collections.singletonList(transformInput);
                case "getOutputProvider": return outputs;
                case "isIncremental": return false;
                default: return Collections.emptyList();
            }
        });
        transform.transform(invocation);
        return written[0];
    }

    /** The classes of a folder or jar by internal name, e.g. "com/example/app/Main". */
    public static Map<String, byte[]> classesIn(File classes) throws IOException {
        Map<String, byte[]> found = new TreeMap<>();
        if (classes.isDirectory()) {
            Path root = classes.toPath();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    found.put(root.relativize(file).toString().replace(File.separatorChar, '/').replace(".class", ""),
                            Files.readAllBytes(file));
                }
            }
        } else {
            try (JarFile jar = new JarFile(classes)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        found.put(entry.getName().replace(".class", ""), jar.getInputStream(entry).readAllBytes());
                    }
                }
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.apply(method, args));
    }
}
