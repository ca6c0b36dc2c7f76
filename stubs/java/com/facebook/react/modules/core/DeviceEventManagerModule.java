// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  /** JS's DeviceEventEmitter: module events reach the listeners that JS added. */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
