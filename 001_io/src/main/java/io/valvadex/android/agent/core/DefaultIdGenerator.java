/*
 * Singleton adapter that exposes the static IdGenerator.generateId through IdGeneratorInterface,
 * so trace IDs and span IDs share one format.
 */
package io.valvadex.android.agent.core;

// 기본 구현: 이 클래스를 사용하면 바로 IdGenerator를 감쌉니다.
public final class DefaultIdGenerator implements IdGeneratorInterface{
  private static final DefaultIdGenerator INSTANCE = new DefaultIdGenerator();

  public static DefaultIdGenerator getInstance() { 
    return INSTANCE; 
  }

  /**
   * The private constructor keeps INSTANCE the only object.
   */
  private DefaultIdGenerator() {}

    @Override
    public String generateTraceId() { 
        return IdGenerator.generateId(); 
    }

    @Override
    public String generateSpanId() { 
        return IdGenerator.generateId(); 
    }

}
