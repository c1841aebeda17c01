/*
 * Legacy Transform that rebuilds the project's class output. Each class file in an input directory
 * is rewritten by HttpUrlConnectionVisitorHelper and written to the mirrored path, other files are
 * copied, and input jars are copied unchanged. The scope is the project only and runs are never
 * incremental, so every run first clears the output and then handles all inputs again.
 */
package io.valvadex.android.plugin.httpurlconnection.legacy;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.valvadex.android.plugin.httpurlconnection.visitor.HttpUrlConnectionVisitorHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

public class HttpUrlConnectionTransform extends Transform {

    @Override
    public String getName() {
        return "HttpUrlConnectionTransform";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.ScopeType> getScopes() {
        // Only PROJECT scope is requested, so classes of other scopes, such as external libraries,
        // are not passed to this transform.
        return Collections.singleton(QualifiedContent.Scope.PROJECT);
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation)
            throws TransformException, InterruptedException, IOException {
        // Output from any earlier run is removed first. Since isIncremental is false, every input
        // is processed again, and stale files would otherwise remain.
        invocation.getOutputProvider().deleteAll();

        HttpUrlConnectionVisitorHelper helper = new HttpUrlConnectionVisitorHelper();

        for (TransformInput input : invocation.getInputs()) {
            // 1) directories
            for (DirectoryInput dir : input.getDirectoryInputs()) {
                Path inputDir = dir.getFile().toPath();
                Path outDir = invocation.getOutputProvider()
                        .getContentLocation(dir.getName(), dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY)
                        .toPath();
                // Files.walk yields the root and each directory before its contents. Relativizing
                // the root gives an empty path, so the root maps to outDir itself.
                try (Stream<Path> paths = Files.walk(inputDir)) {
                    paths.forEach(src -> {
                        try {
                            Path relative = inputDir.relativize(src);
                            Path dst = outDir.resolve(relative);
                            if (Files.isDirectory(src)) {
                                Files.createDirectories(dst);
                            } else if (src.toString().endsWith(".class")) {
                                byte[] original = Files.readAllBytes(src);
                                byte[] transformed = helper.transformClass(original);
                                Files.createDirectories(dst.getParent());
                                Files.write(dst, transformed);
                            } else {
                                Files.createDirectories(dst.getParent());
                                Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                            }
                        } catch (IOException e) {
                            // forEach's lambda cannot throw a checked IOException, so it is
                            // wrapped; this aborts the walk and leaves transform.
                            throw new RuntimeException(e);
                        }
                    });
                }
            }

            // 2) jars
            for (JarInput jar : input.getJarInputs()) {
                // The hex hash of the absolute path keeps two jars with the same name apart; for
                // example, a hash of -1 appends ffffffff.
                String jarName = jar.getName() + Integer.toHexString(jar.getFile().getAbsolutePath().hashCode());
                Path outJar = invocation.getOutputProvider()
                        .getContentLocation(jarName, jar.getContentTypes(), jar.getScopes(), Format.JAR)
                        .toPath();

                // Jars are copied byte for byte without rewriting. The parent is created first
                // because Files.copy does not create directories.
                Files.createDirectories(outJar.getParent());
                Files.copy(jar.getFile().toPath(), outJar,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
