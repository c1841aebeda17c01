/*
 * Lets ActiveSpan defer building a span until none is open.
 */
package io.valvadex.android.agent.instrumentation.common;

import io.valvadex.android.agent.api.Span;

public interface SpanCreator {
  Span createSpan();
}
