/*
 * Inserts lifecycle tracking calls into Fragment subclasses, following the same screen, class
 * visitor and method adapter chain as the activity instrumentation. The class visitor wraps
 * onCreate, onCreateView and five no-argument lifecycle methods, but only when the direct
 * superclass passes isFragmentSuperClass. The adapter calls static FragmentTracker hooks with the
 * fragment at entry and before each exit.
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
 * Fragment 계측을 위한 ClassVisitor 팩토리
 *
 * AsmClassVisitorFactory를 구현하여 각 클래스를 변환합니다.
 */
public abstract class FragmentInstrumentationClassVisitorFactory
    implements AsmClassVisitorFactory<BaseInstrumentationParameters> {

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor classVisitor) {
        return new FragmentClassVisitor(classVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        String className = classData.getClassName();

        // 계측 라이브러리 자체는 제외
        if (className.startsWith("io.valvadex.android.agent.instrumentation")) {
            return false;
        }

        // Fragment 클래스인지 확인
        String superClass = classData.getSuperClasses().isEmpty() ? "" : classData.getSuperClasses().get(0);
        // Either the first superclass entry or the class name itself must pass; an empty
        // superclass list yields an empty string that fails.
        return isFragmentClass(superClass) || isFragmentClass(className);
    }

    /**
     * Unlike the activity check, the suffix includes the dot, so com.example.HomeFragment is
     * rejected by name and admitted only if its first superclass entry passes.
     */
    private boolean isFragmentClass(String className) {
        return "androidx.fragment.app.Fragment".equals(className) ||
               "android.app.Fragment".equals(className) ||
               className.endsWith(".Fragment");
    }

    /**
     * Fragment 클래스 변환기
     */
    private static class FragmentClassVisitor extends ClassVisitor {

        private String className;
        private boolean isFragment;

        public FragmentClassVisitor(ClassVisitor classVisitor) {
            super(Opcodes.ASM9, classVisitor);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.className = name;
            // Decided once per class before its methods are visited; a class admitted by
            // isInstrumentable whose direct superclass fails here passes through unchanged.
            this.isFragment = isFragmentSuperClass(superName);
            super.visit(version, access, name, signature, superName, interfaces);
        }

        /**
         * The suffix test needs a slash before Fragment, so com/example/BaseFragment does not
         * match while com/example/ui/Fragment does; a null superName is guarded.
         */
        private boolean isFragmentSuperClass(String superName) {
            return "androidx/fragment/app/Fragment".equals(superName) ||
                   "android/app/Fragment".equals(superName) ||
                   (superName != null && superName.endsWith("/Fragment"));
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

            if (!isFragment) {
                return mv;
            }

            // onCreate 메서드 변환
            if ("onCreate".equals(name) && "(Landroid/os/Bundle;)V".equals(descriptor)) {
                return new FragmentLifecycleMethodVisitor(mv, access, name, descriptor, "onCreate");
            }

            // onCreateView 메서드 변환
            if ("onCreateView".equals(name) && "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;".equals(descriptor)) {
                // onCreateView is matched only with the three-argument descriptor returning View;
                // other overloads are not wrapped.
                return new FragmentLifecycleMethodVisitor(mv, access, name, descriptor, "onCreateView");
            }

            // onStart 메서드 변환
            if ("onStart".equals(name) && "()V".equals(descriptor)) {
                return new FragmentLifecycleMethodVisitor(mv, access, name, descriptor, "onStart");
            }

            // onResume 메서드 변환
            if ("onResume".equals(name) && "()V".equals(descriptor)) {
                return new FragmentLifecycleMethodVisitor(mv, access, name, descriptor, "onResume");
            }

            // onPause 메서드 변환
            if ("onPause".equals(name) && "()V".equals(descriptor)) {
                return new FragmentLifecycleMethodVisitor(mv, access, name, descriptor, "onPause");
            }

            // onStop 메서드 변환
            if ("onStop".equals(name) && "()V".equals(descriptor)) {
                return new FragmentLifecycleMethodVisitor(mv, access, name, descriptor, "onStop");
            }

            // onDestroy 메서드 변환
            if ("onDestroy".equals(name) && "()V".equals(descriptor)) {
                return new FragmentLifecycleMethodVisitor(mv, access, name, descriptor, "onDestroy");
            }

            return mv;
        }
    }

    /**
     * Fragment 생명주기 메서드 변환기
     */
    private static class FragmentLifecycleMethodVisitor extends AdviceAdapter {

        private final String methodName;

        protected FragmentLifecycleMethodVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor, String methodName) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.methodName = methodName;
        }

        /**
         * The fragment is pushed and consumed by the static hook, leaving the stack unchanged; the
         * descriptor types the argument as the androidx Fragment.
         */
        @Override
        protected void onMethodEnter() {
            // FragmentTracker.onXxxEnter(this) 호출
            loadThis();
            // For onCreateView the target becomes FragmentTracker.onOnCreateViewEnter.
            visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/core/FragmentTracker",
                          "on" + capitalize(methodName) + "Enter", "(Landroidx/fragment/app/Fragment;)V", false);
        }

        /**
         * For onCreateView the exit runs before ARETURN with the View already on the stack; this
         * is pushed above it and consumed by the hook, so the returned value is untouched.
         */
        @Override
        protected void onMethodExit(int opcode) {
            // FragmentTracker.onXxxExit(this) 호출
            loadThis();
            visitMethodInsn(INVOKESTATIC, "io/valvadex/android/agent/core/FragmentTracker",
                          "on" + capitalize(methodName) + "Exit", "(Landroidx/fragment/app/Fragment;)V", false);
        }

        /**
         * Upper-cases the first character only, e.g. onStop becomes OnStop; null or empty input is
         * returned as is.
         */
        private String capitalize(String str) {
            if (str == null || str.isEmpty()) {
                return str;
            }
            return str.substring(0, 1).toUpperCase() + str.substring(1);
        }
    }
}
