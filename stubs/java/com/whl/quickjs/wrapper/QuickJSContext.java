// Stand-in for the QuickJS wrapper (no native QuickJS library loads on a JVM): the work goes to GraalJS.
// One GraalJS context per QuickJSContext, used only from the thread that its owner gives it.
package com.whl.quickjs.wrapper;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

public class QuickJSContext {
  public interface Console {
    void log(String info);

    void info(String info);

    void warn(String info);

    void error(String info);
  }

  private final Context context;

  private QuickJSContext() {
    context = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
  }

  public static QuickJSContext create() {
    return new QuickJSContext();
  }

  /** GraalJS sizes its own stack and heap: the limits are taken and not applied. */
  public void setMaxStackSize(int size) {
  }

  public void setMemoryLimit(int limit) {
  }

  public void setConsole(Console console) {
    Value install = context.eval("js", "(function (sink) {\n"
        + "  var c = {};\n"
        + "  ['log', 'info', 'warn', 'error'].forEach(function (level) {\n"
        + "    c[level] = function () { sink(level, Array.prototype.map.call(arguments, String).join(' ')); };\n"
        + "  });\n"
        + "  globalThis.console = c;\n"
        + "})");
    install.execute((ProxyExecutable) args -> {
      String level = args[0].asString();
      String message = args[1].asString();
      if (level.equals("error")) {
        console.error(message);
      } else if (level.equals("warn")) {
        console.warn(message);
      } else if (level.equals("info")) {
        console.info(message);
      } else {
        console.log(message);
      }
      return null;
    });
  }

  public JSObject getGlobalObject() {
    return new JSObject(context.getBindings("js"));
  }

  /** Returns after the promise jobs that the script queued have run. */
  public Object evaluate(String script, String fileName) {
    try {
      Object result = toJava(context.eval(Source.newBuilder("js", script, fileName).buildLiteral()));
      context.eval("js", "");
      return result;
    } catch (PolyglotException error) {
      throw new RuntimeException(error.getMessage());
    }
  }

  public void destroy() {
    context.close(true);
  }

  static Object toJava(Value value) {
    if (value.isNull()) {
      return null;
    }
    if (value.isBoolean()) {
      return value.asBoolean();
    }
    if (value.isNumber()) {
      return value.fitsInInt() ? (Object) value.asInt() : (Object) value.asDouble();
    }
    if (value.isString()) {
      return value.asString();
    }
    return new JSObject(value);
  }
}
