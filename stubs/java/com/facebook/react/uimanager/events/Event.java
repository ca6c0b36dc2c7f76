// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public abstract class Event {
  private final int viewTag;

  /** Views outside a Fabric surface keep no surface id. */
  protected Event(int surfaceId, int viewTag) {
    this.viewTag = viewTag;
  }

  public abstract String getEventName();

  protected WritableMap getEventData() {
    return null;
  }

  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(viewTag, getEventName(), getEventData());
  }
}
