/*
 * Legacy Transform that rewrites the project's classes so Volley calls report to
 * VolleyInstrumentation. transform copies every directory and jar input to its output location,
 * sending each .class file through transformClass and copying other files unchanged.
 * transformClass records the class name in visit and, in each method, adds onRequest after
 * RequestQueue.add and puts enter and exit hooks around Listener.onResponse and
 * ErrorListener.onErrorResponse calls.
 */
package io.valvadex.android.plugin.volley.legacy;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class VolleyTransform extends Transform {

	@Override
	public String getName() {
		return "VolleyTransform";
	}

	@Override
	public Set<QualifiedContent.ContentType> getInputTypes() {
		return TransformManager.CONTENT_CLASS;
	}

	@Override
	public Set<? super QualifiedContent.ScopeType> getScopes() {
		// External libraries are not in scope, so only call sites in project code are rewritten.
		return Collections.singleton(QualifiedContent.Scope.PROJECT);
	}

	@Override
	public boolean isIncremental() {
		return false;
	}

	@Override
	public void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
		// Output is cleared first because nothing is reused between runs.
		invocation.getOutputProvider().deleteAll();

		for (TransformInput input : invocation.getInputs()) {
			for (DirectoryInput dirInput : input.getDirectoryInputs()) {
				File outputDir = invocation.getOutputProvider().getContentLocation(
						dirInput.getName(),
						dirInput.getContentTypes(),
						dirInput.getScopes(),
						Format.DIRECTORY
				);
				processDirectory(dirInput.getFile(), outputDir);
			}

			for (JarInput jarInput : input.getJarInputs()) {
				File outJar = invocation.getOutputProvider().getContentLocation(
						jarInput.getName(),
						jarInput.getContentTypes(),
						jarInput.getScopes(),
						Format.JAR
				);
				// Jar entries keep their names and only .class entries are rewritten; failures
				// here surface as RuntimeException, since the lambda cannot throw IOException and
				// transform does not catch it.
				try (JarFile jarFile = new JarFile(jarInput.getFile());
					 JarOutputStream jarOutput = new JarOutputStream(new FileOutputStream(outJar))) {
					jarFile.stream().forEach(entry -> {
						try {
							jarOutput.putNextEntry(new JarEntry(entry.getName()));
							byte[] originalBytes = jarFile.getInputStream(entry).readAllBytes();
							byte[] outputBytes = entry.getName().endsWith(".class") ? transformClass(originalBytes) : originalBytes;
							jarOutput.write(outputBytes);
							jarOutput.closeEntry();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					});
				}
			}
		}
	}

	private void processDirectory(File inputDir, File outputDir) throws IOException {
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		// Recursing with the matching child of outputDir reproduces the input tree under the
		// output location.
		for (File file : inputDir.listFiles()) {
			File outFile = new File(outputDir, file.getName());
			if (file.isDirectory()) {
				processDirectory(file, outFile);
			} else if (file.getName().endsWith(".class")) {
				byte[] originalBytes = Files.readAllBytes(file.toPath());
				byte[] transformed = transformClass(originalBytes);
				Files.write(outFile.toPath(), transformed);
			} else {
				Files.copy(file.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private byte[] transformClass(byte[] originalClassBytes) {
		ClassReader reader = new ClassReader(originalClassBytes);
		// COMPUTE_MAXS is needed because each hook adds a DUP, raising stack use by one slot;
		// passing the reader lets the writer reuse its constant pool.
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		ClassVisitor classVisitor = new ClassVisitor(Opcodes.ASM9, writer) {

			// Set in visit, which ASM calls before any visitMethod, so it is filled in by the time
			// methods are checked.
			String className;

			@Override
			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				this.className = name;
				super.visit(version, access, name, signature, superName, interfaces);
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);

				// The agent's own Volley code is left alone so its calls are not hooked; the
				// prefix has no trailing slash, so any package name starting with it matches.
				if (className.startsWith("io/valvadex/android/agent/instrumentation/volley")) {
					return methodVisitor;
				}

				return new AdviceAdapter(Opcodes.ASM9, methodVisitor, access, name, desc) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
						// Owner, name and descriptor must match exactly; a call whose owner is a
						// RequestQueue subclass is not matched.
						if (opcode == Opcodes.INVOKEVIRTUAL &&
								"com/android/volley/RequestQueue".equals(owner) &&
								"add".equals(name) &&
								"(Lcom/android/volley/Request;)Lcom/android/volley/Request;".equals(desc)) {

							super.visitMethodInsn(opcode, owner, name, desc, itf);
							// After add the stack holds the returned request; DUP gives onRequest
							// its own copy, so [request] becomes [request, request] and then
							// [request] again for the caller.
							super.visitInsn(Opcodes.DUP);
							super.visitMethodInsn(Opcodes.INVOKESTATIC,
									"io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
									"onRequest",
									"(Lcom/android/volley/Request;)V",
									false);
						} else if (opcode == Opcodes.INVOKEINTERFACE &&
								"com/android/volley/Response$Listener".equals(owner) &&
								"onResponse".equals(name) &&
								"(Ljava/lang/Object;)V".equals(desc)) {

							// The stack holds the listener and then the response. Each DUP copies
							// the response for one hook: the enter hook runs before the original
							// onResponse call and the exit hook after it.
							super.visitInsn(Opcodes.DUP);
							// Stack trace: [listener, response] becomes [listener, response,
							// response] after the DUP and returns to [listener, response] once
							// onResponseEnter consumes the copy.
							super.visitMethodInsn(Opcodes.INVOKESTATIC,
									"io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
									"onResponseEnter",
									"(Ljava/lang/Object;)V",
									false);

							// DUP_X1 puts a copy under the listener, left for the exit hook once
							// the original call has run.
							super.visitInsn(Opcodes.DUP_X1);
							// The interface flag is fixed to true, matching an INVOKEINTERFACE on
							// the listener interface.
							super.visitMethodInsn(opcode, owner, name, desc, true);

							// Only the copy placed under the listener remains, so the exit hook
							// consumes it and the stack ends empty, as the original void call left
							// it.
							super.visitMethodInsn(Opcodes.INVOKESTATIC,
									"io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
									"onResponseExit",
									"(Ljava/lang/Object;)V",
									false);
						} else if (opcode == Opcodes.INVOKEINTERFACE &&
								"com/android/volley/Response$ErrorListener".equals(owner) &&
								"onErrorResponse".equals(name) &&
								"(Lcom/android/volley/VolleyError;)V".equals(desc)) {

							// Same pattern as onResponse, with the VolleyError passed to both
							// hooks as an Object.
							super.visitInsn(Opcodes.DUP);
							super.visitMethodInsn(Opcodes.INVOKESTATIC,
									"io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
									"onErrorEnter",
									"(Ljava/lang/Object;)V",
									false);

							// DUP_X1 puts a copy under the listener, left for the exit hook once
							// the original call has run.
							super.visitInsn(Opcodes.DUP_X1);
							super.visitMethodInsn(opcode, owner, name, desc, true);

							super.visitMethodInsn(Opcodes.INVOKESTATIC,
									"io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation",
									"onErrorExit",
									"(Ljava/lang/Object;)V",
									false);
						} else {
							super.visitMethodInsn(opcode, owner, name, desc, itf);
						}
					}
				};
			}
		};
		// EXPAND_FRAMES is needed because AdviceAdapter works on uncompressed frames.
		reader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
		return writer.toByteArray();
	}
}
