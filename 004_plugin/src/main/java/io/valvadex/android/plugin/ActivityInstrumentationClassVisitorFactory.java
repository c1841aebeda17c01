/*
 * Inserts lifecycle tracking calls into Activity subclasses through the Android Gradle plugin's
 * ASM instrumentation. isInstrumentable screens each class by dotted names. For each accepted
 * class, createClassVisitor chains an ActivityClassVisitor, which records in visit whether the
 * direct superclass looks like an Activity. Only in that case does it wrap the seven lifecycle
 * methods whose name and descriptor match in ActivityLifecycleMethodVisitor. That adapter pushes
 * this and calls a static ActivityTracker hook at entry and before each exit.
 */
package io.valvadex.android.plugin;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Activity 계측을 위한 ClassVisitor 팩토리
 *
 * AsmClassVisitorFactory를 구현하여 각 클래스를 변환합니다.
 */
public abstract class ActivityInstrumentationClassVisitorFactory
    implements AsmClassVisitorFactory<BaseInstrumentationParameters> {

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor classVisitor) {
        return new ActivityClassVisitor(classVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        String className = classData.getClassName();

        // 계측 라이브러리 자체는 제외
        if (className.startsWith("io.valvadex.android.agent.instrumentation")) {
            return false;
        }

        // Activity 클래스인지 확인
        String superClass = classData.getSuperClasses().isEmpty() ? "" : classData.getSuperClasses().get(0);
        // Only the first entry of getSuperClasses is tested, and an empty list becomes an empty
        // string that no check accepts. Either test is enough, so com.example.MainActivity passes
        // by its own name whatever it extends.
        return isActivityClass(superClass) || isActivityClass(className);
    }

    /**
     * Accepts the three framework base names exactly and any other name ending in Activity, such
     * as com.example.BaseActivity.
     */
    private boolean isActivityClass(String className) {
        return "android.app.Activity".equals(className) ||
               "androidx.appcompat.app.AppCompatActivity".equals(className) ||
               "androidx.fragment.app.FragmentActivity".equals(className) ||
               className.endsWith(".Activity") ||
               className.endsWith("Activity");
    }

    /**
     * Activity 클래스 변환기
     */
    private static class ActivityClassVisitor extends ClassVisitor {

        private String className;
        /**
         * Set in visit, which ASM calls before any visitMethod for the class, and read in
         * visitMethod to decide whether lifecycle methods are wrapped.
         */
        private boolean isActivity;

        public ActivityClassVisitor(ClassVisitor classVisitor) {
            super(Opcodes.ASM9, classVisitor);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.className = name;
            // Only the direct superName is tested, in slash form, so a class admitted by its own
            // name but extending com/example/BaseScreen keeps its methods unchanged.
            this.isActivity = isActivitySuperClass(superName);
            super.visit(version, access, name, signature, superName, interfaces);
        }

        private boolean isActivitySuperClass(String superName) {
            return "android/app/Activity".equals(superName) ||
                   "androidx/appcompat/app/AppCompatActivity".equals(superName) ||
                   "androidx/fragment/app/FragmentActivity".equals(superName) ||
                   (superName != null && (superName.endsWith("/Activity") || superName.endsWith("Activity")));
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

            if (!isActivity) {
                return mv;
            }

            // onCreate 메서드 변환
            if ("onCreate".equals(name) && "(Landroid/os/Bundle;)V".equals(descriptor)) {
                // Each branch needs both the name and the exact descriptor, so an overload like
                // onCreate(Bundle, PersistableBundle) is left as is; the last argument later forms
                // the tracker method name.
                return new ActivityLifecycleMethodVisitor(mv, access, name, descriptor, "onCreate");
            }

            // onStart 메서드 변환
            if ("onStart".equals(name) && "()V".equals(descriptor)) {
                return new ActivityLifecycleMethodVisitor(mv, access, name, descriptor, "onStart");
            }

            // onResume 메서드 변환
            if ("onResume".equals(name) && "()V".equals(descriptor)) {
                return new ActivityLifecycleMethodVisitor(mv, access, name, descriptor, "onResume");
            }

            // onPause 메서드 변환
            if ("onPause".equals(name) && "()V".equals(descriptor)) {
                return new ActivityLifecycleMethodVisitor(mv, access, name, descriptor, "onPause");
            }

            // onStop 메서드 변환
            if ("onStop".equals(name) && "()V".equals(descriptor)) {
                return new ActivityLifecycleMethodVisitor(mv, access, name, descriptor, "onStop");
            }

            // onDestroy 메서드 변환
            if ("onDestroy".equals(name) && "()V".equals(descriptor)) {
                return new ActivityLifecycleMethodVisitor(mv, access, name, descriptor, "onDestroy");
            }

            // onRestart 메서드 변환
            if ("onRestart".equals(name) && "()V".equals(descriptor)) {
                return new ActivityLifecycleMethodVisitor(mv, access, name, descriptor, "onRestart");
            }

            return mv;
        }
    }

    /**
     * Activity 생명주기 메서드 변환기
     */
    private static class ActivityLifecycleMethodVisitor extends AdviceAdapter {

        private final String methodName;

        protected ActivityLifecycleMethodVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor, String methodName) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.methodName = methodName;
        }

        /**
         * AdviceAdapter calls this once at the start of the body; this is pushed so the static
         * hook receives the activity as its only argument and the stack ends as it was.
         */
        @Override
        protected void onMethodEnter() {
            // ActivityTracker.onXxxEnter(this) 호출
            loadThis();
            // For onStart, capitalize gives OnStart, so the target is
            // ActivityTracker.onOnStartEnter(Activity), which the agent must provide under that
            // exact name.
            visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/core/ActivityTracker",
                          "on" + capitalize(methodName) + "Enter", "(Landroid/app/Activity;)V", false);
        }

        /**
         * AdviceAdapter calls this before every return and athrow in the body, so the hook runs on
         * normal exits and on exceptions thrown by an athrow in this method, not on ones
         * propagating from callees.
         */
        @Override
        protected void onMethodExit(int opcode) {
            // ActivityTracker.onXxxExit(this) 호출
            loadThis();
            visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/core/ActivityTracker",
                          "on" + capitalize(methodName) + "Exit", "(Landroid/app/Activity;)V", false);
        }

        /**
         * Upper-cases only the first character; null or empty input comes back unchanged.
         */
        private String capitalize(String str) {
            if (str == null || str.isEmpty()) {
                return str;
            }
            return str.substring(0, 1).toUpperCase() + str.substring(1);
        }
    }
}
