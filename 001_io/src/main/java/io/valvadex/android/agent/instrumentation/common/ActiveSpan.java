/*
 * Holds at most one span at a time. startSpan creates a span through the given SpanCreator only
 * when none is open, and endActiveSpan ends it and drops it. The other methods act on the open
 * span, or do nothing when there is none.
 */
package io.valvadex.android.agent.instrumentation.common;

import io.valvadex.android.agent.api.Span;

public class ActiveSpan {

  private final ScreenNameProvider screenNameProvider;

  private Span span;

  public ActiveSpan(ScreenNameProvider screenNameProvider) {
    this.screenNameProvider = screenNameProvider;
  }

  public boolean spanInProgress() {
    return span != null;
  }

  public void startSpan(SpanCreator spanCreator) {
    if (span != null) {
      return;
    }
    span = spanCreator.createSpan();
  }

  public void endActiveSpan() {
    if (span != null) {
      span.end();
      span = null;
    }
  }

  public void addEvent(String eventName) {
    if (span != null) {
      span.addEvent(eventName);
    }
  }

  public void addPreviousScreenAttribute(String screenName) {
    if (span == null) {
      return;
    }
    String prev = screenNameProvider.getLastVisibleScreen();
    // The previous screen is recorded only when it differs from the one passed in; screenName must
    // not be null here, or equals throws.
    if (prev != null && !screenName.equals(prev)) {
      span.setAttribute("last_screen_name", prev);
    }
  }

  public Span getSpan() {
    return span;
  }
}
