/*
 * Immutable holder for a resource's attribute map, built only through the empty and create
 * factories.
 */
package io.valvadex.android.agent.core;

import java.util.Collections;
import java.util.Map;

// 단순한 리소스 구현: 속성(Map<String,Object>)을 담는 불변 컨테이너
public final class Resource {
  private final Map<String,Object> attrs;
  private Resource(Map<String,Object> attrs){ this.attrs = attrs; }
  public static Resource empty(){ return new Resource(Collections.<String,Object>emptyMap()); }
  /**
   * The unmodifiable wrapper is a view, so later changes to the caller's map still show through
   * getAttributes; a null map throws NullPointerException.
   */
  public static Resource create(Map<String,Object> attrs){ return new Resource(Collections.unmodifiableMap(attrs)); }
  public Map<String,Object> getAttributes(){ return attrs; }
}
