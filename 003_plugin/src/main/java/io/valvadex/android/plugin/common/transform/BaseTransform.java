package io.valvadex.android.plugin.common.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Abstract base class for Transform implementations.
 * Provides common functionality for processing classes, directories, and JARs in Android builds.
 *
 * This class handles the Transform API boilerplate and delegates specific transformation
 * logic to subclasses through the transformClass method.
 */
public abstract class BaseTransform extends Transform {

    /**
     * Used both as the Transform name reported to the build and as the tag in every log line.
     */
    private final String transformName;
    private final boolean enableLogging;

    /**
     * Constructor with default logging enabled.
     *
     * @param transformName Name of the transform for logging purposes
     */
    protected BaseTransform(String transformName) {
        this(transformName, true);
    }

    /**
     * Constructor with configurable logging.
     *
     * @param transformName Name of the transform for logging purposes
     * @param enableLogging Whether to enable debug logging
     */
    protected BaseTransform(String transformName, boolean enableLogging) {
        this.transformName = transformName;
        this.enableLogging = enableLogging;
        if (enableLogging) {
            // Printed to stdout directly, since no Gradle logger is available to this class.
            System.out.println("▶▶▶ " + transformName + " instantiated!");
        }
    }

    @Override
    public String getName() {
        return transformName;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.ScopeType> getScopes() {
        // Only the project's own classes are processed
        return Collections.singleton(QualifiedContent.Scope.PROJECT);
    }

    /**
     * Non-incremental, so every run receives all inputs. That is what lets transform() wipe the
     * outputs and rebuild them all.
     */
    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation transformInvocation)
            throws TransformException, InterruptedException, IOException {

        if (enableLogging) {
            System.out.println("▶▶▶ " + transformName + ".transform() CALLED - Processing inputs");
        }

        // Delete existing outputs to avoid stale files from a previous build
        transformInvocation.getOutputProvider().deleteAll();

        // Each input gets its own output location, keyed by name, content types, scopes and
        // format.
        for (TransformInput input : transformInvocation.getInputs()) {
            // Process directories first (contains class files)
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                File outputDir = transformInvocation.getOutputProvider()
                        .getContentLocation(
                                directoryInput.getName(),
                                directoryInput.getContentTypes(),
                                directoryInput.getScopes(),
                                Format.DIRECTORY);
                // The input directory is copied first and class files are rewritten in the copy,
                // so inputs are never modified.
                processDirectory(directoryInput.getFile(), outputDir);
            }

            // Process JARs (contains libraries and dependencies)
            for (JarInput jarInput : input.getJarInputs()) {
                File outputJar = transformInvocation.getOutputProvider()
                        .getContentLocation(
                                jarInput.getName(),
                                jarInput.getContentTypes(),
                                jarInput.getScopes(),
                                Format.JAR);
                processJar(jarInput.getFile(), outputJar);
            }
        }

        if (enableLogging) {
            System.out.println("▶▶▶ " + transformName + " transform completed");
        }
    }

    /**
     * Process a directory containing class files.
     * Copies the directory, then rewrites class files transformed via transformClass.
     */
    protected void processDirectory(File inputDir, File outputDir) throws IOException {
        // Copy entire directory structure
        FileUtils.copyDirectory(inputDir, outputDir);

        // Process class files
        Collection<File> classFiles = FileUtils
                .listFiles(outputDir, new String[]{"class"}, true);

        // Files that fail or are left unchanged keep the bytes copied from the input.
        for (File classFile : classFiles) {
            try {
                byte[] classBytes = Files.readAllBytes(classFile.toPath());
                byte[] transformedBytes = transformClass(classBytes);

                // This is an identity check, not a content check. Returning null or the very same
                // array means unchanged and skips the write.
                if (transformedBytes != null && transformedBytes != classBytes) {
                    Files.write(classFile.toPath(), transformedBytes);
                    if (enableLogging) {
                        System.out.println("▶▶▶ " + transformName + " transformed: " + classFile.getName());
                    }
                }
            } catch (Exception e) {
                System.err.println("▶▶▶ " + transformName + " error transforming " +
                        classFile.getName() + ": " + e.getMessage());
                // Continue processing; don't break the build for a single file failure
            }
        }
    }

    /**
     * Process a JAR file containing libraries and dependencies.
     * Preserves structure; replaces class entries if they are transformed.
     */
    protected void processJar(File inputJar, File outputJar) throws IOException {
        // Create a temp jar to write results before moving it into place
        File tempJar = new File(outputJar.getParent(), UUID.randomUUID().toString() + ".jar");

        // Output goes to a temp jar beside the target. A failure mid-write then leaves no partial
        // file at outputJar. JarInputStream hands the manifest over apart from the entries, so it
        // is given to the output here.
        try (JarInputStream jis = new JarInputStream(new FileInputStream(inputJar));
             JarOutputStream jos = jis.getManifest() == null
                     ? new JarOutputStream(new FileOutputStream(tempJar))
                     : new JarOutputStream(new FileOutputStream(tempJar), jis.getManifest())) {

            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                String name = entry.getName();

                // A fresh entry is used because the original's stored size and CRC would not match
                // rewritten bytes.
                JarEntry outEntry = new JarEntry(name);
                jos.putNextEntry(outEntry);

                // Directory entries have no data
                if (entry.isDirectory()) {
                    jos.closeEntry();
                    jis.closeEntry();
                    continue;
                }

                // Read the entry content as byte[]:
                byte[] data = IOUtils.toByteArray(jis);

                // Transform .class entries inside the JAR
                if (name.endsWith(".class")) {
                    // Null keeps the original entry bytes. Any other array replaces them, and it
                    // is logged only when it is a different array.
                    byte[] transformed = transformClass(data);
                    if (transformed != null) {
                        if (enableLogging && transformed != data) {
                            System.out.println("▶▶▶ " + transformName + " transformed JAR entry: " + name);
                        }
                        data = transformed;
                    }
                }

                // Every entry, transformed or not, is written after its putNextEntry, so entry
                // order matches the input jar.
                jos.write(data);
                jos.closeEntry();
                jis.closeEntry();
            }
        }

        // Runs only after try-with-resources has closed both streams, so the temp jar is complete
        // before it replaces the output.
        Files.move(tempJar.toPath(), outputJar.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Transform a single class file.
     * Subclasses implement instrumentation logic here (e.g., ASM visitors).
     *
     * @param classBytes Original class bytecode
     * @return Transformed bytecode, or the same bytes or null if not transformed
     */
    protected abstract byte[] transformClass(byte[] classBytes);

    /**
     * Determine if a class should be excluded from transformation.
     *
     * @param className Fully qualified class name (e.g., "java/lang/String")
     * @return true if class should not be transformed
     */
    protected boolean shouldExclude(String className) {
        // A null name is treated as excluded, so transformClass implementations never instrument
        // it.
        if (className == null) return true;
        // Well-known exclusions across common namespaces in Android builds.
        return className.startsWith("io/valvadex/android/plugin/")
                || className.startsWith("java/")
                || className.startsWith("javax/")
                || className.startsWith("kotlin/")
                || className.startsWith("kotlinx/");
    }
}
