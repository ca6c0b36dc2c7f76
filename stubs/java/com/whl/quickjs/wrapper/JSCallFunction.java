// Stand-in for the QuickJS wrapper (no native QuickJS library loads on a JVM): the work goes to GraalJS.
package com.whl.quickjs.wrapper;

/** A Java function that JS calls: arguments arrive as String, Number, Boolean or null. */
public interface JSCallFunction {
  Object call(Object... args);
}
