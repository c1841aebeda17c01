package io.valvadex.android.agent.sdk;

public class OpenTelemetry {
    private static TelemetrySdk sdk;

    /**
     * Accepts null. getGlobal returns null until this is called.
     */
    public static void setGlobal(TelemetrySdk sdk) {
        OpenTelemetry.sdk = sdk;
    }

    public static TelemetrySdk getGlobal() {
        // 호출하는 쪽에서 sdk가 null인지 반드시 체크할 것을 강력히 권장합니다.
        return sdk;
    }
}
