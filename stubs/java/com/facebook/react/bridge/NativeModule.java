// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
