/*
 * Legacy Transform that copies the project's compiled classes to the transform output and passes
 * each class file through CallStackTraceVisitorHelper. transform walks every directory and jar
 * input: processDirectory mirrors directories file by file, and jars are rewritten entry by entry.
 * Non-class files are copied as they are. Because the transform is not incremental, each run
 * clears the output and rebuilds all of it.
 */
package io.valvadex.android.plugin.stacktrace.legacy;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.valvadex.android.plugin.stacktrace.visitor.CallStackTraceVisitorHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Implementation using the Legacy Transform API.
 */
public class CallStackTraceTransform extends Transform {

	@Override
	public String getName() {
		return "CallStackTraceTransform";
	}

	@Override
	public Set<QualifiedContent.ContentType> getInputTypes() {
		return TransformManager.CONTENT_CLASS;
	}

	@Override
	public Set<? super QualifiedContent.Scope> getScopes() {
		// Only the project's own classes are fed in, not subprojects or external libraries.
		return Collections.singleton(QualifiedContent.Scope.PROJECT);
	}

	@Override
	public boolean isIncremental() {
		return false;
	}

	@Override
	public void transform(TransformInvocation invocation) throws TransformException {
		try {
			// Clearing first matters because each run is a full rebuild; outputs of classes
			// removed since the last run would otherwise remain.
			invocation.getOutputProvider().deleteAll();

			CallStackTraceVisitorHelper helper = new CallStackTraceVisitorHelper();

			for (TransformInput input : invocation.getInputs()) {
				for (DirectoryInput dir : input.getDirectoryInputs()) {
					File inDir = dir.getFile();
					File outDir = invocation.getOutputProvider().getContentLocation(
							dir.getName(), dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY);
					processDirectory(inDir, outDir, helper);
				}

				for (JarInput jarInput : input.getJarInputs()) {
					File outJar = invocation.getOutputProvider().getContentLocation(
							jarInput.getName(), jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
					try (JarFile jarFile = new JarFile(jarInput.getFile());
						 JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(outJar))) {
						// Each entry is written under its original name; only names ending in
						// .class go through the helper, so resources and manifests keep their
						// bytes.
						jarFile.stream().forEach(entry -> {
							try {
								jarOut.putNextEntry(new JarEntry(entry.getName()));
								byte[] originalBytes = jarFile.getInputStream(entry).readAllBytes();
								byte[] outputBytes = entry.getName().endsWith(".class")
										? helper.transformClass(originalBytes)
										: originalBytes;
								jarOut.write(outputBytes);
								jarOut.closeEntry();
							} catch (IOException e) {
								// The lambda cannot throw checked exceptions, so the IOException
								// is wrapped here and then caught below like any other failure.
								throw new RuntimeException(e);
							}
						});
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including one from a single class, aborts the whole transform.
			throw new TransformException("CallStackTraceTransform failed", e);
		}
	}

	private void processDirectory(File inputDir, File outputDir, CallStackTraceVisitorHelper helper) throws IOException {
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		for (File file : inputDir.listFiles()) {
			File outFile = new File(outputDir, file.getName());
			// Recursion keeps the relative layout, e.g. inDir/com/example/Foo.class becomes
			// outDir/com/example/Foo.class.
			if (file.isDirectory()) {
				processDirectory(file, outFile, helper);
			} else if (file.getName().endsWith(".class")) {
				byte[] originalBytes = Files.readAllBytes(file.toPath());
				byte[] transformed = helper.transformClass(originalBytes);
				Files.write(outFile.toPath(), transformed);
			} else {
				Files.copy(file.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
