/*
 * Immutable holder for three int readings, fixed at construction and read back through getters; it
 * computes and checks nothing.
 */
package io.valvadex.android.agent.instrumentation.resource.memory;

/**
 * 한 번 측정한 프로세스의 PSS 메모리 사용량 스냅샷 (단위: KB).
 */
public class MemoryInfo {

    private final int dalvikPss;
    private final int nativePss;
    private final int otherPss;

    /**
     * Values are stored as passed, so zero or negative readings are kept as they are.
     */
    public MemoryInfo(int dalvikPss, int nativePss, int otherPss) {
        this.dalvikPss = dalvikPss;
        this.nativePss = nativePss;
        this.otherPss = otherPss;
    }

    public int getDalvikPss() {
        return dalvikPss;
    }

    public int getNativePss() {
        return nativePss;
    }

    public int getOtherPss() {
        return otherPss;
    }
}
