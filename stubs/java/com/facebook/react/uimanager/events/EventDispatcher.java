// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
package com.facebook.react.uimanager.events;

public interface EventDispatcher {
  void dispatchEvent(Event event);
}
