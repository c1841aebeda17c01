package io.valvadex.android.agent.api;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Configuration options for filtering and customizing method tracing behavior.
 * Provides fine-grained control over method tracing to reduce overhead and focus on relevant data.
 */
public class MethodTraceOption {

    // Duration-based filtering
    private long minDurationMs = 0L;
    /**
     * Long.MAX_VALUE means no upper limit by default; the builder only accepts values above 0.
     */
    private long maxDurationMs = Long.MAX_VALUE;

    // Depth-based filtering
    private int maxCallDepth = 20;
    private boolean trackNestedCalls = true;

    // Package and class filtering
    private Set<String> includedPackages = new HashSet<>();
    private Set<String> excludedPackages = new HashSet<>();
    private Set<String> includedClasses = new HashSet<>();
    private Set<String> excludedClasses = new HashSet<>();

    // Method name filtering
    private Pattern methodNamePattern;

    // Performance filtering
    private boolean excludeGetterSetter = false;
    private boolean excludeConstructors = false;
    private boolean excludeSyntheticMethods = true;
    private boolean excludeLambdas = false;
    private boolean excludeAnonymousClasses = false;

    // Thread-based filtering
    private boolean mainThreadOnly = false;
    private Set<String> includedThreads = new HashSet<>();
    private Set<String> excludedThreads = new HashSet<>();

    /**
     * Instances come only from Builder, which writes these fields directly.
     */
    private MethodTraceOption() {
        // Private constructor for builder pattern
    }

    // Getters
    public long getMinDurationMs() { return minDurationMs; }
    public long getMaxDurationMs() { return maxDurationMs; }
    public int getMaxCallDepth() { return maxCallDepth; }
    public boolean isTrackNestedCalls() { return trackNestedCalls; }
    /**
     * Getters return copies, so callers cannot change the filter sets through them.
     */
    public Set<String> getIncludedPackages() { return new HashSet<>(includedPackages); }
    public Set<String> getExcludedPackages() { return new HashSet<>(excludedPackages); }
    public Set<String> getIncludedClasses() { return new HashSet<>(includedClasses); }
    public Set<String> getExcludedClasses() { return new HashSet<>(excludedClasses); }
    public Pattern getMethodNamePattern() { return methodNamePattern; }
    public boolean isExcludeGetterSetter() { return excludeGetterSetter; }
    public boolean isExcludeConstructors() { return excludeConstructors; }
    public boolean isExcludeSyntheticMethods() { return excludeSyntheticMethods; }
    public boolean isExcludeLambdas() { return excludeLambdas; }
    public boolean isExcludeAnonymousClasses() { return excludeAnonymousClasses; }
    public boolean isMainThreadOnly() { return mainThreadOnly; }
    public Set<String> getIncludedThreads() { return new HashSet<>(includedThreads); }
    public Set<String> getExcludedThreads() { return new HashSet<>(excludedThreads); }

    /**
     * Check if method duration lies within the minimum and maximum thresholds.
     */
    public boolean isDurationAccepted(long durationMs) {
        // Both bounds are inclusive: with min 5 and max 100, durations of 5 and 100 both pass.
        return durationMs >= minDurationMs && durationMs <= maxDurationMs;
    }

    /**
     * Check if call depth is within the allowed range.
     */
    public boolean isDepthAccepted(int depth) {
        // Inclusive upper bound only: with the default 20, depth 20 passes and depth 21 fails.
        // There is no lower bound.
        return depth <= maxCallDepth;
    }

    /**
     * Check if a class should be traced based on package and class filters.
     */
    public boolean isClassAccepted(String className) {
        // Checks run in this order: anonymous classes, lambdas, included classes, excluded
        // classes, included packages, excluded packages. The first failure rejects the class.
        if (className == null) {
            return false;
        }
        
        // Check anonymous classes first
        if (excludeAnonymousClasses && className.contains("$") && className.matches(".*\\$\\d+.*")) {
            return false;
        }
        
        // Check lambdas
        if (excludeLambdas && className.contains("$$Lambda$")) {
            return false;
        }
        
        // Check included classes first (if specified, must be in the list)
        if (!includedClasses.isEmpty()) {
            boolean included = false;
            for (String includeClass : includedClasses) {
                // Matches exact names and nested classes: "com.a.Foo" admits "com.a.Foo$Bar" but
                // not "com.a.FooBar".
                if (className.equals(includeClass) ||
                    className.startsWith(includeClass + "$")) { // Include inner classes
                    included = true;
                    break;
                }
            }
            if (!included) return false;
        }

        // Check excluded classes
        for (String excludeClass : excludedClasses) {
            // Runs after inclusion, so a class listed in both sets is rejected.
            if (className.equals(excludeClass) ||
                className.startsWith(excludeClass + "$")) { // Exclude inner classes too
                return false;
            }
        }

        // Check included packages (if specified, must be in one of the packages)
        if (!includedPackages.isEmpty()) {
            boolean included = false;
            for (String includePackage : includedPackages) {
                // Plain prefix match with no dot boundary: "com.a" also admits "com.abc.X".
                if (className.startsWith(includePackage)) {
                    included = true;
                    break;
                }
            }
            if (!included) return false;
        }

        // Check excluded packages
        for (String excludePackage : excludedPackages) {
            // Exclusion wins over inclusion when prefixes overlap.
            if (className.startsWith(excludePackage)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if a method should be traced based on method-level filters.
     */
    public boolean isMethodAccepted(String methodName) {
        if (methodName == null) {
            return false;
        }

        // Check constructors
        if (excludeConstructors && ("<init>".equals(methodName) || "<clinit>".equals(methodName))) {
            return false;
        }

        // Check getter/setter
        // The prefix must be followed by a capital, so "getName" is excluded and "settle" is not.
        if (excludeGetterSetter && methodName.matches("(get|set|is|has)[A-Z].*")) {
            return false;
        }

        // Check synthetic methods
        if (excludeSyntheticMethods && methodName.contains("$")) {
            return false;
        }

        // Check method name pattern
        if (methodNamePattern != null) {
            // The pattern must match the whole name, not a substring. It runs last, so earlier
            // exclusions still apply.
            return methodNamePattern.matcher(methodName).matches();
        }

        return true;
    }

    /**
     * Check if a thread should be traced.
     */
    public boolean isThreadAccepted(String threadName) {
        // Only the exact thread name "main" passes; a null name is rejected here.
        if (mainThreadOnly && !"main".equals(threadName)) {
            return false;
        }

        // A non-empty include set rejects every thread not listed, including a null name.
        if (!includedThreads.isEmpty() && !includedThreads.contains(threadName)) {
            return false;
        }

        // Exclusion wins over inclusion when a name is in both sets.
        if (excludedThreads.contains(threadName)) {
            return false;
        }

        return true;
    }

    /**
     * Builder class for MethodTraceOption configuration.
     */
    public static class Builder {
        private final MethodTraceOption option;

        public Builder() {
            this.option = new MethodTraceOption();
        }

        /**
         * Set minimum duration threshold in milliseconds.
         * Methods faster than this value will be excluded.
         */
        public Builder minDurationMs(long ms) {
            // Zero is allowed and is the default, meaning no lower limit.
            if (ms < 0) {
                throw new IllegalArgumentException("Min duration must be >= 0");
            }
            option.minDurationMs = ms;
            return this;
        }

        /**
         * Set maximum duration threshold in milliseconds.
         * Methods slower than this value will be excluded.
         */
        public Builder maxDurationMs(long ms) {
            if (ms <= 0) {
                throw new IllegalArgumentException("Max duration must be > 0");
            }
            option.maxDurationMs = ms;
            return this;
        }

        /**
         * Set maximum call depth to trace.
         * Calls deeper than this level will be ignored.
         */
        public Builder maxCallDepth(int depth) {
            if (depth <= 0) {
                throw new IllegalArgumentException("Max call depth must be > 0");
            }
            option.maxCallDepth = depth;
            return this;
        }

        /**
         * Enable or disable nested call tracking.
         */
        public Builder trackNestedCalls(boolean track) {
            option.trackNestedCalls = track;
            return this;
        }

        /**
         * Include a package for tracing.
         * If any packages are included, only methods from these packages will be traced.
         */
        public Builder includePackage(String packageName) {
            // Null or empty names are ignored silently, so an empty prefix never matches every
            // class.
            if (packageName != null && !packageName.isEmpty()) {
                option.includedPackages.add(packageName);
            }
            return this;
        }

        /**
         * Exclude a package from tracing.
         */
        public Builder excludePackage(String packageName) {
            if (packageName != null && !packageName.isEmpty()) {
                option.excludedPackages.add(packageName);
            }
            return this;
        }

        /**
         * Include a specific class for tracing.
         * If any classes are included, only these classes will be traced.
         */
        public Builder includeClass(String className) {
            if (className != null && !className.isEmpty()) {
                option.includedClasses.add(className);
            }
            return this;
        }

        /**
         * Exclude a specific class from tracing.
         */
        public Builder excludeClass(String className) {
            if (className != null && !className.isEmpty()) {
                option.excludedClasses.add(className);
            }
            return this;
        }

        /**
         * Set a regex pattern for method names.
         * Only methods matching this pattern will be traced.
         */
        public Builder methodNamePattern(String pattern) {
            if (pattern != null && !pattern.isEmpty()) {
                // An invalid regex throws PatternSyntaxException here, at configuration time.
                option.methodNamePattern = Pattern.compile(pattern);
            }
            return this;
        }

        /**
         * Exclude getter/setter methods from tracing.
         */
        public Builder excludeGetterSetter(boolean exclude) {
            option.excludeGetterSetter = exclude;
            return this;
        }

        /**
         * Exclude constructors from tracing.
         */
        public Builder excludeConstructors(boolean exclude) {
            option.excludeConstructors = exclude;
            return this;
        }

        /**
         * Exclude synthetic methods from tracing.
         */
        public Builder excludeSyntheticMethods(boolean exclude) {
            option.excludeSyntheticMethods = exclude;
            return this;
        }

        /**
         * Exclude lambda methods from tracing.
         */
        public Builder excludeLambdas(boolean exclude) {
            option.excludeLambdas = exclude;
            return this;
        }

        /**
         * Exclude anonymous class methods from tracing.
         */
        public Builder excludeAnonymousClasses(boolean exclude) {
            option.excludeAnonymousClasses = exclude;
            return this;
        }

        /**
         * Enable tracing only for main thread.
         */
        public Builder mainThreadOnly(boolean only) {
            option.mainThreadOnly = only;
            return this;
        }

        /**
         * Include a specific thread for tracing.
         */
        public Builder includeThread(String threadName) {
            if (threadName != null && !threadName.isEmpty()) {
                option.includedThreads.add(threadName);
            }
            return this;
        }

        /**
         * Exclude a specific thread from tracing.
         */
        public Builder excludeThread(String threadName) {
            if (threadName != null && !threadName.isEmpty()) {
                option.excludedThreads.add(threadName);
            }
            return this;
        }

        /**
         * Build the MethodTraceOption instance.
         */
        public MethodTraceOption build() {
            // Validate configuration
            if (option.minDurationMs > option.maxDurationMs) {
                throw new IllegalStateException("Min duration cannot be greater than max duration");
            }

            // Returns the same instance on every call, so later builder calls also change options
            // already built.
            return option;
        }
    }

    /**
     * Create a new builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a configuration with the default values.
     */
    public static MethodTraceOption getDefault() {
        return builder().build();
    }

    @Override
    public String toString() {
        return "MethodTraceOption{" +
                "minDurationMs=" + minDurationMs +
                ", maxDurationMs=" + maxDurationMs +
                ", maxCallDepth=" + maxCallDepth +
                ", trackNestedCalls=" + trackNestedCalls +
                ", includedPackages=" + includedPackages +
                ", excludedPackages=" + excludedPackages +
                ", excludeGetterSetter=" + excludeGetterSetter +
                ", excludeConstructors=" + excludeConstructors +
                ", excludeSyntheticMethods=" + excludeSyntheticMethods +
                ", excludeLambdas=" + excludeLambdas +
                ", mainThreadOnly=" + mainThreadOnly +
                '}';
    }
}
