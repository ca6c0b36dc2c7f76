// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
// Keeps the packages that the app's ReactNativeHost gives; React Native makes its modules from them.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final List<ReactPackage> packages;

  ReactInstanceManager(List<ReactPackage> packages) {
    this.packages = new ArrayList<>(packages);
  }

  public List<ReactPackage> getPackages() {
    return packages;
  }
}
