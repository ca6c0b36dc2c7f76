// Stand-in for the QuickJS wrapper (no native QuickJS library loads on a JVM): the work goes to GraalJS.
package com.whl.quickjs.wrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

public class JSObject {
  private final Value value;

  JSObject(Value value) {
    this.value = value;
  }

  public void setProperty(String name, JSCallFunction function) {
    value.putMember(name, (ProxyExecutable) arguments -> {
      Object[] args = new Object[arguments.length];
      for (int i = 0; i < arguments.length; i++) {
        args[i] = QuickJSContext.toJava(arguments[i]);
      }
      return function.call(args);
    });
  }
}
