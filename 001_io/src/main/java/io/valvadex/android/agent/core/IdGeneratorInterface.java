package io.valvadex.android.agent.core;

//필요시 교체 가능하도록: 외부에서 커스텀 ID 생성기를 주입할 수 있게 만듭니다. 예: 난수 시드 고정, 결정적 테스트 등
public interface IdGeneratorInterface {
  /**
   * Trace and span IDs are requested separately, so an implementation may produce them
   * differently.
   */
  String generateTraceId();
  String generateSpanId();
}
