// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
// The JS side of a ReactContext: hands out the JavaScriptModules that native code calls.
package com.facebook.react.bridge;

public interface CatalystInstance {
  <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface);
}
