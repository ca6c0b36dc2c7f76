// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
// Marker of the interfaces through which native code calls into JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
