package io.valvadex.android.plugin.common.transform;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import io.valvadex.android.plugin.common.ValvadexConstants;

import org.objectweb.asm.ClassVisitor;

/**
 * Abstract base factory for creating ASM class visitors in the new Android Gradle Plugin API.
 * Handles common factory lifecycle and class filtering. Subclasses implement visitor creation
 * and target selection criteria.
 */
public abstract class BaseVisitorFactory implements AsmClassVisitorFactory<InstrumentationParameters.None> {

    private final String logTag;
    private final boolean enableLogging;

    /**
     * Constructor with default logging enabled.
     *
     * @param logTag Tag used in log messages to identify the instrumentation type.
     */
    protected BaseVisitorFactory(String logTag) {
        this(logTag, true);
    }

    /**
     * Constructor with option to enable logging.
     *
     * @param logTag Tag used in log messages to identify the instrumentation type.
     * @param enableLogging Whether to emit logs during factory lifecycle and filtering.
     */
    protected BaseVisitorFactory(String logTag, boolean enableLogging) {
        this.logTag = logTag;
        this.enableLogging = enableLogging;
    }

    /**
     * Creates the actual ClassVisitor instance that performs bytecode instrumentation.
     *
     * @param classContext Context description for the class being visited.
     * @param next The next ClassVisitor in the chain to wrap and delegate to.
     * @return Instrumented ClassVisitor.
     */
    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor next) {
        // The class name is fetched only when logging is on, so the lookup is skipped otherwise.
        String className = null;
        if (enableLogging) {
            className = classContext.getCurrentClassData().getClassName();
            System.out.println(ValvadexConstants.LOG_PREFIX + "[" + logTag + "] Creating visitor for: " + className);
        }

        // classContext is not passed on, so subclasses build the visitor from next alone.
        return createVisitor(next);
    }

    /**
     * Determines whether a given class should be instrumented by this factory.
     *
     * @param classData Metadata about the class to check.
     * @return true if the class should be instrumented.
     */
    @Override
    public boolean isInstrumentable(ClassData classData) {
        String className = internalName(classData);

        // Exclude framework/library classes
        if (shouldExclude(className)) {
            return false;
        }

        // Apply subclass-specific filtering logic
        boolean shouldInstrument = shouldInstrument(classData);

        if (shouldInstrument && enableLogging) {
            System.out.println(ValvadexConstants.LOG_PREFIX + "[" + logTag + "] ✓ Class found for instrumentation: " + className);
        }

        return shouldInstrument;
    }

    /**
     * The class's name in slash form, as ASM names classes, or null. The build tool names classes
     * with dots, e.g. "com.app.Home", while the factories' exclusion prefixes are in slash form.
     */
    public static String internalName(ClassData classData) {
        String className = classData.getClassName();
        return className == null ? null : className.replace('.', '/');
    }

    /**
     * Creates the ASM ClassVisitor responsible for instrumentation.
     * Implementations should decorate the provided next ClassVisitor.
     *
     * @param next The next ClassVisitor in the chain.
     * @return The instrumentation ClassVisitor.
     */
    protected abstract ClassVisitor createVisitor(ClassVisitor next);

    /**
     * Subclass-specific decision on whether the class should be instrumented.
     *
     * @param classData Class metadata.
     * @return true if the class should be instrumented.
     */
    protected abstract boolean shouldInstrument(ClassData classData);

    /**
     * Checks if a class should be excluded from instrumentation.
     *
     * @param className Fully-qualified class name.
     * @return true if excluded (e.g., Android framework, AndroidX, plugin internals).
     */
    protected boolean shouldExclude(String className) {
        if (className == null) return true;

        // Plain prefix match against EXCLUDE_PACKAGES, and the first matching pattern excludes the
        // class.
        for (String pattern : ValvadexConstants.EXCLUDE_PACKAGES) {
            if (className.startsWith(pattern)) {
                return true;
            }
        }

        return false;
    }
}
