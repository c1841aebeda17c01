package io.valvadex.android.plugin.stacktrace.visitor;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import io.valvadex.android.plugin.common.transform.BaseVisitorFactory;

import org.gradle.api.provider.Property;
import org.objectweb.asm.ClassVisitor;

/**
 * AsmClassVisitorFactory that instruments all non-library classes with CallStackTracer calls.
 */
public abstract class CallStackTraceVisitorFactory implements AsmClassVisitorFactory<InstrumentationParameters.None> {

	@Override
	public ClassVisitor createClassVisitor(ClassContext context, ClassVisitor next) {
		return new CallStackTraceVisitor(next);
	}

	@Override
	public boolean isInstrumentable(ClassData classData) {
		// Classes rejected here skip CallStackTraceVisitor entirely. This covers the agent itself,
		// so the tracer does not trace its own calls, plus JDK, Kotlin, Android and AndroidX
		// classes.
		// In slash form, as the prefixes below are.
		String className = BaseVisitorFactory.internalName(classData);
		return !className.startsWith("io/valvadex/android/agent")
				&& !className.startsWith("java/")
				&& !className.startsWith("javax/")
				&& !className.startsWith("kotlin/")
				&& !className.startsWith("android/")
				&& !className.startsWith("androidx/")
				&& !className.startsWith("sun/");
	}

	/**
	 * The parameter type is None; Gradle supplies the implementation of this abstract getter.
	 */
	@Override
	public abstract Property<InstrumentationParameters.None> getParameters();
}
