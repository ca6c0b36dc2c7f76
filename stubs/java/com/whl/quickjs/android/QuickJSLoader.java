// Stand-in for the QuickJS wrapper (no native QuickJS library loads on a JVM): the work goes to GraalJS.
package com.whl.quickjs.android;

public final class QuickJSLoader {
  private QuickJSLoader() {
  }

  /** GraalJS is plain Java: there is no native library to load. */
  public static void init() {
  }
}
