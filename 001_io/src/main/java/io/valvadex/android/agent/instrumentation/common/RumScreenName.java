/*
 * Lets a type carry a screen name string that stays readable by reflection at run time.
 */
package io.valvadex.android.agent.instrumentation.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 화면 이름 추출을 위한 어노테이션
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RumScreenName {

    String value();
}
