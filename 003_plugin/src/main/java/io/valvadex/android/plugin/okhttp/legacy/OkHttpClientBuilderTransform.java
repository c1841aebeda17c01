/*
 * Legacy Transform that rewrites the project's classes with OkHttpVisitorHelper. Directory inputs
 * are mirrored file by file and jar inputs are rebuilt entry by entry; each .class goes through
 * the helper and everything else is copied. It clears all output first and is never incremental,
 * so each run reprocesses every input. The Gradle logger given at construction marks the start and
 * end of a run.
 */
package io.valvadex.android.plugin.okhttp.legacy;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.valvadex.android.plugin.okhttp.visitor.OkHttpVisitorHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.gradle.api.logging.Logger;

public class OkHttpClientBuilderTransform extends Transform {
    private final Logger logger;

    public OkHttpClientBuilderTransform(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String getName() {
        return "OkHttpClientBuilderTransform";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.ScopeType> getScopes() {
        // Only PROJECT scope is requested, so library classes from other scopes are not passed in.
        return Collections.singleton(QualifiedContent.Scope.PROJECT);
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation)
            throws TransformException, InterruptedException, IOException {
        logger.lifecycle("[OkHttpTransform] ▶ Transform 시작");
        // Clearing first matters because the whole output is regenerated on each run.
        invocation.getOutputProvider().deleteAll();
        OkHttpVisitorHelper helper = new OkHttpVisitorHelper();

        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput dir : input.getDirectoryInputs()) {
                Path inDir = dir.getFile().toPath();
                Path outDir = invocation.getOutputProvider()
                        .getContentLocation(dir.getName(), dir.getContentTypes(),
                                dir.getScopes(), Format.DIRECTORY)
                        .toPath();
                processDirectory(inDir, outDir, helper);
            }

            for (JarInput jar : input.getJarInputs()) {
                String base = jar.getName();
                // The name plus an underscore and the hex hash of the absolute path keeps
                // same-named jars apart; a path hashing to 255 gives name_ff.
                String uniq = base + "_" + Integer.toHexString(jar.getFile().getAbsolutePath().hashCode());
                Path outJar = invocation.getOutputProvider()
                        .getContentLocation(uniq, jar.getContentTypes(),
                                jar.getScopes(), Format.JAR)
                        .toPath();
                // Files.newOutputStream inside processJar does not create parent directories, so
                // they are made here.
                Files.createDirectories(outJar.getParent());
                processJar(jar.getFile().toPath(), outJar, helper);
            }
        }
        logger.lifecycle("[OkHttpTransform] ◀ Transform 완료");
    }

    private void processDirectory(Path inDir, Path outDir, OkHttpVisitorHelper helper) throws IOException {
        // Files.walk yields the root first, which relativizes to an empty path and maps to outDir.
        // Each directory comes before its entries.
        try (Stream<Path> paths = Files.walk(inDir)) {
            paths.forEach(srcPath -> {
                try {
                    Path rel = inDir.relativize(srcPath);
                    Path targetPath = outDir.resolve(rel);

                    if (Files.isDirectory(srcPath)) {
                        Files.createDirectories(targetPath);
                    } else if (srcPath.toString().endsWith(".class")) {
                        byte[] origin = Files.readAllBytes(srcPath);
                        byte[] transformed = helper.transformClass(origin);
                        Files.createDirectories(targetPath.getParent());
                        Files.write(targetPath, transformed);
                    } else {
                        Files.createDirectories(targetPath.getParent());
                        Files.copy(srcPath, targetPath,
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // The lambda cannot throw IOException, so it is wrapped as unchecked, which
                    // aborts the walk.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private void processJar(Path inJar, Path outJar, OkHttpVisitorHelper helper) throws IOException {
        // Resources close in reverse order, so the output jar is finished before the input jar is
        // closed.
        try (JarFile jf = new JarFile(inJar.toFile());
             JarOutputStream jos = new JarOutputStream(Files.newOutputStream(outJar))) {

            Enumeration<JarEntry> en = jf.entries();
            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                // Only the name is carried into the new entry; other metadata of the source entry
                // is not. Entries are written in the source's order, directories included, and
                // directories read as zero bytes.
                jos.putNextEntry(new ZipEntry(entry.getName()));

                byte[] data = jf.getInputStream(entry).readAllBytes();
                // Classes are transformed whatever their path inside the jar. Every other entry,
                // the manifest among them, is copied byte for byte.
                if (entry.getName().endsWith(".class")) {
                    data = helper.transformClass(data);
                }
                jos.write(data);
                jos.closeEntry();
            }
        }
    }
}
