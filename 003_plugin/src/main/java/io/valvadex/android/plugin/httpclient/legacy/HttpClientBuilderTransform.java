/*
 * Runs as a non-incremental legacy Transform over the project's own classes only. Each run wipes
 * the outputs, then walks every directory input, passing each .class file through
 * HttpClientVisitorHelper and copying other files as they are. Jar inputs are copied unchanged to
 * their output locations. Directory inputs keep their relative layout under the output directory
 * the provider gives for them.
 */
package io.valvadex.android.plugin.httpclient.legacy;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.valvadex.android.plugin.httpclient.visitor.HttpClientVisitorHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Transform that uses HttpClientVisitorHelper to instrument project classes
 */
public class HttpClientBuilderTransform extends Transform {
    @Override
    public String getName() {
        return "HttpClientBuilderTransform";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.ScopeType> getScopes() {
        return Collections.singleton(QualifiedContent.Scope.PROJECT);
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation)
            throws TransformException, InterruptedException, IOException {
        
        // Clearing all outputs first matters because the transform is not incremental and rewrites
        // everything on each run.
        invocation.getOutputProvider().deleteAll();
        HttpClientVisitorHelper helper = new HttpClientVisitorHelper();

        for (TransformInput input : invocation.getInputs()) {
            // Process directory inputs (regular .class files)
            for (DirectoryInput dir : input.getDirectoryInputs()) {
                Path inDir = dir.getFile().toPath();
                Path outDir = invocation.getOutputProvider()
                        .getContentLocation(dir.getName(), dir.getContentTypes(),
                                dir.getScopes(), Format.DIRECTORY)
                        .toPath();

                // Files.walk must be closed, hence try-with-resources; it lists inDir itself,
                // which relativizes to an empty path, so dst is outDir and gets created.
                try (Stream<Path> paths = Files.walk(inDir)) {
                    paths.forEach(src -> {
                        try {
                            Path rel = inDir.relativize(src);
                            Path dst = outDir.resolve(rel);

                            if (Files.isDirectory(src)) {
                                Files.createDirectories(dst);
                            } else if (src.toString().endsWith(".class")) {
                                // A class file is read whole and its transformed bytes are written
                                // to the mirrored path, e.g. inDir/com/a/B.class becomes
                                // outDir/com/a/B.class.
                                byte[] orig = Files.readAllBytes(src);
                                byte[] modified = helper.transformClass(orig);
                                // Creating the parent here means the write does not depend on the
                                // walk having reached this file's directory first.
                                Files.createDirectories(dst.getParent());
                                Files.write(dst, modified);
                            } else {
                                Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                            }
                        } catch (IOException e) {
                            // forEach cannot throw checked exceptions, so IO failures are wrapped
                            // and surface as unchecked errors that end the transform.
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
            
            // Process JAR inputs
            for (JarInput jar : input.getJarInputs()) {
                Path outJar = invocation.getOutputProvider()
                        .getContentLocation(jar.getName(), jar.getContentTypes(),
                                jar.getScopes(), Format.JAR)
                        .toPath();
                
                // Jars are neither read nor transformed; only the copy to the provider's location
                // happens.
                Files.createDirectories(outJar.getParent());
                Files.copy(jar.getFile().toPath(), outJar, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
