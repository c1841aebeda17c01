/*
 * Rewrites one class as ASM streams it. visit appends the MonitorableFragment interface and
 * visitAnnotation records FragmentMonitor. visitMethod records and wraps the lifecycle methods,
 * and visitEnd adds the new members. A class is a target when its direct superclass is
 * android/app/Fragment or androidx/fragment/app/Fragment, or when it carries FragmentMonitor. ASM
 * reports class annotations before any method, so that flag is settled by the time methods arrive.
 * Each wrapped or injected lifecycle method fetches the callback through getFragmentCallback and
 * passes this to a matching Enter and Exit method. The found flags let visitEnd add the lifecycle
 * methods a target lacks.
 */
package io.valvadex.android.plugin.fragment.visitor;

import io.valvadex.android.plugin.common.visitor.BaseValvadexVisitor;

import java.util.Arrays;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Adds the MonitorableFragment interface, with its setter, to every visited class. For direct
 * subclasses of the platform or androidx Fragment, or classes carrying FragmentMonitor, it wraps
 * the six lifecycle methods with Enter/Exit callbacks and adds any of them the class lacks.
 */
public class FragmentVisitor extends BaseValvadexVisitor {

    // Class info and flags for lifecycle methods declared by the class
    private String superName;
    private String[] interfaces;
    private boolean hasMonitorAnno;
    /**
     * These flags are set in visitMethod only for target classes, and only on an exact name and
     * descriptor match; visitEnd reads them to decide which lifecycle methods to inject.
     */
    private boolean foundOnCreate;
    private boolean foundOnStart;
    private boolean foundOnResume;
    private boolean foundOnPause;
    private boolean foundOnStop;
    private boolean foundOnDestroy;

    public FragmentVisitor(ClassVisitor classVisitor) {
        super(Opcodes.ASM9, classVisitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        // Both the target test and the INVOKESPECIAL in injected methods use the direct superclass
        // only, so a class extending another app Fragment is no subclass target and needs the
        // annotation.
        this.superName = superName;
        this.interfaces = interfaces;
        // Add the MonitorableFragment interface
        String[] newIfs = Arrays.copyOf(interfaces, interfaces.length + 1);
        newIfs[interfaces.length] = "io/valvadex/android/agent/instrumentation/fragment/MonitorableFragment";
        super.visit(version, access, className, signature, superName, newIfs);

        // Reset flags
        this.hasMonitorAnno    = false;
        this.foundOnCreate     = false;
        this.foundOnStart      = false;
        this.foundOnResume     = false;
        this.foundOnPause      = false;
        this.foundOnStop       = false;
        this.foundOnDestroy    = false;
    }

    /** Detects the @FragmentMonitor annotation */
    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if ("Lio/valvadex/android/agent/instrumentation/fragment/FragmentMonitor;".equals(desc)) {
            this.hasMonitorAnno = true;
        }
        return super.visitAnnotation(desc, visible);
    }

    @Override
    public MethodVisitor visitMethod(int access, String mName, String desc, String sig, String[] exc) {
        MethodVisitor mv = super.visitMethod(access, mName, desc, sig, exc);
        
        // Guard: if className is null, return default visitor
        if (className == null) {
            System.err.println("[Valvadex] ⚠ className == null in visitMethod for method: " + mName);
            return super.visitMethod(access, mName, desc, sig, exc);
        }
        
        // Classes in the agent's own fragment instrumentation package keep their methods
        // unchanged, though visit and visitEnd still give them the interface and setter.
        if (className.startsWith("io/valvadex/android/agent/instrumentation/fragment")) {
            return mv;
        }
        boolean isFragmentSubclass = "android/app/Fragment".equals(superName)
            || "androidx/fragment/app/Fragment".equals(superName);

        // Non-targets get their methods untouched and leave every found flag false.
        if (!isFragmentSubclass && !hasMonitorAnno) return mv;

        // onCreate(Bundle) sets foundOnCreate, while an onCreate with another descriptor, say ()V,
        // sets nothing and later gets an injected onCreate(Bundle) beside it.
        if ("onCreate".equals(mName) && "(Landroid/os/Bundle;)V".equals(desc)) foundOnCreate = true;
        if ("onStart".equals(mName) && "()V".equals(desc)) foundOnStart = true;
        if ("onResume".equals(mName) && "()V".equals(desc)) foundOnResume = true;
        if ("onPause".equals(mName) && "()V".equals(desc)) foundOnPause = true;
        if ("onStop".equals(mName) && "()V".equals(desc)) foundOnStop = true;
        if ("onDestroy".equals(mName) && "()V".equals(desc)) foundOnDestroy = true;

        // Instrument only the six lifecycle methods
        boolean isLifecycle =
            ("onCreate".equals(mName)  && "(Landroid/os/Bundle;)V".equals(desc))
            || ("onStart".equals(mName)  && "()V".equals(desc))
            || ("onResume".equals(mName) && "()V".equals(desc))
            || ("onPause".equals(mName)  && "()V".equals(desc))
            || ("onStop".equals(mName)   && "()V".equals(desc))
            || ("onDestroy".equals(mName)&& "()V".equals(desc));

        if (!isLifecycle) return mv;

        // AdviceAdapter calls onMethodEnter at the start of the body and onMethodExit before each
        // RETURN and ATHROW, so a method with two returns gets two Exit sequences.
        return new AdviceAdapter(Opcodes.ASM9, mv, access, mName, desc) {
            @Override
            protected void onMethodEnter() {
                // Loads this and calls getFragmentCallback on the class itself; visitEnd adds that
                // getter to every target. The second this becomes the Object argument of the
                // method named after the lifecycle method plus Enter, e.g. onResumeEnter.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL, className,
                    "getFragmentCallback",
                    "()Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;",
                    false
                );
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    "io/valvadex/android/agent/instrumentation/fragment/FragmentCallback",
                    mName + "Enter", "(Ljava/lang/Object;)V", false
                );
            }
            @Override
            protected void onMethodExit(int opcode) {
                // All six methods return void, so nothing sits on the stack at a RETURN and the
                // two values pushed here are consumed by the two calls.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL, className,
                    "getFragmentCallback",
                    "()Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;",
                    false
                );
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    "io/valvadex/android/agent/instrumentation/fragment/FragmentCallback",
                    mName + "Exit", "(Ljava/lang/Object;)V", false
                );
            }
        };
    }


    @Override
    public void visitEnd() {

        boolean isFragmentSubclass = "android/app/Fragment".equals(superName)
            || "androidx/fragment/app/Fragment".equals(superName);

        boolean isTarget = isFragmentSubclass || hasMonitorAnno;

        // Add the default setter to every visited class: visit added the interface that declares
        // it before the annotation could be known, so a class that is no target needs it as well.
        MethodVisitor sv = super.visitMethod(Opcodes.ACC_PUBLIC,
            "setFragmentCallback",
            "(Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;)V",
            /* sig */ null,
            /* exc */ null
        );
        // The setter body is a bare return; max locals 2 covers this and the callback argument.
        sv.visitCode();
        sv.visitInsn(Opcodes.RETURN);
        sv.visitMaxs(0, 2);
        sv.visitEnd();

        // Only targets get the field, the getter and the injected lifecycle methods; the wrapped
        // methods' calls to getFragmentCallback resolve to this getter.
        if (isTarget) {
            // 1) Add the fragmentCallback field
            super.visitField(Opcodes.ACC_PRIVATE,
                "fragmentCallback",
                "Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;",
                /* signature */ null,
                /* value     */ null
            ).visitEnd();

            // 2) Add the default getter
            MethodVisitor gv = super.visitMethod(Opcodes.ACC_PUBLIC,
                "getFragmentCallback",
                "()Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;",
                /* sig */ null,
                /* exc */ null
            );
            gv.visitCode();
            // The getter returns the static INSTANCE of FragmentCallback, not the fragmentCallback
            // field; stack 1 holds that reference, locals 1 is this.
            gv.visitFieldInsn(Opcodes.GETSTATIC,
                "io/valvadex/android/agent/instrumentation/fragment/FragmentCallback",
                "INSTANCE",
                "Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;"
            );
            gv.visitInsn(Opcodes.ARETURN);
            gv.visitMaxs(1, 1);
            gv.visitEnd();

            // 3) Inject default lifecycle methods the class does not declare
            injectIfMissing("onCreate",  "(Landroid/os/Bundle;)V", foundOnCreate);
            injectIfMissing("onStart",   "()V", foundOnStart);
            injectIfMissing("onResume",  "()V", foundOnResume);
            injectIfMissing("onPause",   "()V", foundOnPause);
            injectIfMissing("onStop",    "()V", foundOnStop);
            injectIfMissing("onDestroy", "()V", foundOnDestroy);
        }

        super.visitEnd();
    }

    /**
     * If the lifecycle method is missing, adds one that calls super and then the callbacks
     */

    private void injectIfMissing(String mName, String desc, boolean found) {
        // A method the class declares was already wrapped in visitMethod, so only missing ones are
        // generated here.
        if (found) return;

        MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, mName, desc, null, null);
        mv.visitCode();

        // super.method() call
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // Only onCreate takes an argument, the Bundle in local 1, which is passed on to the super
        // call; the others take none.
        if (desc.startsWith("(L")) {
            mv.visitVarInsn(Opcodes.ALOAD, 1);
        }
        // The inherited implementation runs first, so the Enter and Exit callbacks both fire after
        // it, back to back.
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, mName, desc, false);

        // Enter callback
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(
            Opcodes.INVOKEVIRTUAL, className, "getFragmentCallback",
            "()Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;", false
        );
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(
            Opcodes.INVOKEVIRTUAL,
            "io/valvadex/android/agent/instrumentation/fragment/FragmentCallback",
            mName + "Enter", "(Ljava/lang/Object;)V", false
        );

        // Exit callback
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(
            Opcodes.INVOKEVIRTUAL, className, "getFragmentCallback",
            "()Lio/valvadex/android/agent/instrumentation/fragment/FragmentCallback;", false
        );
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(
            Opcodes.INVOKEVIRTUAL,
            "io/valvadex/android/agent/instrumentation/fragment/FragmentCallback",
            mName + "Exit", "(Ljava/lang/Object;)V", false
        );

        mv.visitInsn(Opcodes.RETURN);
        // For onCreate this gives max stack 3 and max locals 2 (this and the Bundle); for the
        // other five, 2 and 1.
        mv.visitMaxs(2 + (desc.startsWith("(L") ? 1 : 0), 1 + (desc.startsWith("(L") ? 1 : 0));
        mv.visitEnd();
    }



}
