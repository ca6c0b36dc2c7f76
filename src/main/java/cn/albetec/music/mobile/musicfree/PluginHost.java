/*
 * Runs MusicFree plugin JavaScript in one QuickJS context, built lazily and used only from a
 * single dedicated daemon thread. Each public call blocks the caller until its task on that thread
 * finishes. Plugin calls are started through the JS driver's __pmCall. The host then polls
 * __pmPeek, pumping __xyHttpPump between polls, until a result string appears or the deadline
 * passes. The deadline field is shared with JsNativeBridge through remainingTimeout, so native
 * work started from JS is bounded by the current operation's budget.
 */
package cn.albetec.music.mobile.musicfree;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.whl.quickjs.android.QuickJSLoader;
import com.whl.quickjs.wrapper.QuickJSContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * MusicFree 插件脚本宿主。插件 JS 运行在 QuickJS（单线程 Executor）里，
 * 宿主对象由 JsNativeBridge 注册到全局。
 */
public final class PluginHost {
    private final String pluginName;
    /** 接收插件日志的监听器。 */
    public interface LogListener {
        void onLog(String level, String message);
    }

    /**
     * Single worker thread; every task that touches the QuickJS context is queued here, so JS
     * never runs on two threads at once.
     */
    private final ExecutorService executor;
    private final Context appContext;
    private final LogListener listener;
    private final JsNativeBridge bridge;
    /**
     * Flips once to true in dispose; after that runOnExecutor rejects every new call.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Counts callers currently blocked inside runOnExecutor; it rises on entry and falls in
     * finally, even when the task fails.
     */
    private final AtomicInteger activeCalls = new AtomicInteger(0);
    /**
     * Null until ensureContext finishes a full setup, and null again after dispose.
     */
    private QuickJSContext context;
    /** 当前脚本执行操作的超时截止时间(elapsedRealtime ms)；Long.MAX_VALUE 表示未限制。 */
    private volatile long deadline = Long.MAX_VALUE;

    public PluginHost(String pluginName, Context context, LogListener listener) {
        this.pluginName = pluginName;
        appContext = context.getApplicationContext();
        this.listener = listener;
        // The bridge receives a log forwarder and a supplier of the remaining time, so host calls
        // made from JS can limit themselves to the active deadline.
        bridge = new JsNativeBridge((level, message) -> listener.onLog(level, message), () -> PluginHost.this.remainingTimeout());
        executor = Executors.newSingleThreadExecutor((Runnable r) -> {
            // The thread is created with an 8 MB stack request, which leaves room for the 2 MB
            // QuickJS stack limit set in ensureContext; as a daemon it never keeps the process
            // alive.
            Thread thread = new Thread(null, r, "MusicFreeJS-" + pluginName, 8 * 1024 * 1024L);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** 匿名 Console 回调经此转发插件 console.* 日志。 */
    static void forwardLog(PluginHost host, String level, String message) {
        host.dispatchLog(level, message);
    }

    public String loadPlugin(String scriptSource, String pluginUrl) {
        // Returns the string produced by __xyLoadMusicFree; a JS exception or a null result
        // surfaces here as a RuntimeException carrying the message.
        return (String) runOnExecutor(() -> PluginHost.this.loadScript(scriptSource, pluginUrl));
    }

    public void setUserVars(String userVarsJson) {
        // Blocks until the user variables are applied; the JS return value is discarded.
        runOnExecutor(() -> PluginHost.this.evaluateUserVars(userVarsJson));
    }

    /** 调用插件的 MusicFree 入口并等待结果。 */
    public String callMusicFree(String action, String payloadJson, long timeoutMs) {
        // The action and payload become the two arguments passed to the global __xyCallMusicFree.
        return callGlobalFunction("__xyCallMusicFree", action, payloadJson, timeoutMs);
    }

    /** 阻塞派发到单线程 executor。 */
    private String callGlobalFunction(String fnName, Object arg0, Object arg1, long timeoutMs) {
        return (String) runOnExecutor(() -> PluginHost.this.invokeMusicFree(timeoutMs, fnName, arg0, arg1));
    }

    private String loadScript(String scriptSource, String pluginUrl) throws Exception {
        // Loading always gets a fixed 30 s budget; finally puts back Long.MAX_VALUE, so bridge
        // calls outside an operation see no limit.
        deadline = SystemClock.elapsedRealtime() + 30000L;
        try {
            QuickJSContext ctx = ensureContext();
            resetHttp(ctx);
            String literal = "globalThis.__xyLoadMusicFree(" + toJsLiteral(scriptSource) + ", " + toJsLiteral(pluginUrl) + ")";
            String value = evaluateOrThrow(ctx, literal);
            if (value == null) {
                throw new RuntimeException("插件加载无返回结果");
            }
            return value;
        } finally {
            deadline = Long.MAX_VALUE;
        }
    }

    /**
     * No deadline is set here, so bridge calls made during this evaluation see an unlimited
     * timeout; a JS exception propagates and is re-wrapped by runOnExecutor.
     */
    private Object evaluateUserVars(String userVarsJson) throws Exception {
        QuickJSContext ctx = ensureContext();
        String literal = "globalThis.__xySetUserVars(" + toJsLiteral(userVarsJson) + ")";
        ctx.evaluate(literal, "setUserVars");
        return null;
    }

    private String invokeMusicFree(long timeoutMs, String fnName, Object arg0, Object arg1) throws Exception {
        // The context is ensured before the deadline is set, so first-time setup is not charged to
        // timeoutMs.
        QuickJSContext ctx = ensureContext();
        // For example, timeoutMs 5000 at elapsed time 1000 gives a deadline of 6000.
        deadline = SystemClock.elapsedRealtime() + timeoutMs;
        try {
            resetHttp(ctx);
            String driver = "globalThis.__pmCall(" + toJsLiteral(fnName) + ", " + toJsLiteral(arg0) + ", " + toJsLiteral(arg1) + ")";
            // __pmCall returns '1' when it already failed synchronously and '0' while the promise
            // is pending; the lenient evaluate yields null only when the evaluation itself threw.
            String started = evaluateToString(ctx, driver, false);
            if (started == null) {
                throw new RuntimeException("插件调用未能启动");
            }
            return pollResult(ctx, "globalThis.__pmPeek()");
        } finally {
            deadline = Long.MAX_VALUE;
        }
    }

    /**
     * The limit is computed once. With deadline 6000 and now 1200, the remaining time is 4800, so
     * the limit is 6000. A value other than "0" is the __xyOk or __xyErr string and is returned as
     * is, so plugin errors come back as data rather than exceptions.
     */
    private String pollResult(QuickJSContext ctx, String peekScript) {
        long limit = SystemClock.elapsedRealtime() + remainingTimeout();
        while (true) {
            // HTTP work is pumped before each peek so that pending responses can settle the
            // promise within the same round.
            evaluateToString(ctx, "globalThis.__xyHttpPump()", false);
            String value = evaluateToString(ctx, peekScript, false);
            if (value != null && !value.equals("0")) {
                return value;
            }
            if (SystemClock.elapsedRealtime() >= limit) {
                throw new RuntimeException("插件响应超时，请稍后重试");
            }
            try {
                // Waits 15 ms between rounds. An interrupt restores the thread flag and ends the
                // call.
                Thread.sleep(15L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("插件调用已取消");
            }
        }
    }

    /**
     * Setup order: native loader, limits, console, bridge globals, shim, package bundle,
     * post-setup hook, driver. The context is stored only after every step succeeds, so a failure
     * leaves the field null and the next call starts over.
     */
    private QuickJSContext ensureContext() throws Exception {
        QuickJSContext ctx = context;
        if (ctx != null) {
            return ctx;
        }
        QuickJSLoader.init();
        ctx = QuickJSContext.create();
        try {
            ctx.setMaxStackSize(2097152);
            ctx.setMemoryLimit(256 * 1024 * 1024);
            QuickJSContext.Console console = new QuickJSContext.Console() {
                @Override public void error(String message) { forwardLog(PluginHost.this, "error", message); }
                @Override public void info(String message) { forwardLog(PluginHost.this, "info", message); }
                @Override public void log(String message) { forwardLog(PluginHost.this, "log", message); }
                @Override public void warn(String message) { forwardLog(PluginHost.this, "warn", message); }
            };
            ctx.setConsole(console);
            // Bridge objects are put on the global before any asset script runs, so those scripts
            // already find them.
            bridge.register(ctx.getGlobalObject());
            evaluateScript(ctx, readAsset("plugin/host_shim.js"), "host_shim.js");
            evaluateScript(ctx, readAsset("plugin/packages_bundle.js"), "packages_bundle.js");
            evaluateScript(ctx, "globalThis.__xyPostSetup();", "postSetup");
            // Installs the call driver. setInterval is rebuilt from chained setTimeout calls and
            // runs fn at most ten times; it returns an increasing counter. __pmCall and __pmAwait
            // both reset and then fill the single __pmResult slot, and __pmPeek reports '0' until
            // that slot is set. Only the newest call's promise may fill it, so a call that timed
            // out and settles later can't answer for the next one.
            String driver = "(function () {\n"
                    + "  var G = globalThis;\n"
                    + "  G.__pmResult = null;\n"
                    + "  var intervalSeq = 0;\n"
                    + "\n"
                    + "  G.setInterval = function (fn, ms) {\n"
                    + "    if (typeof fn !== 'function') return 0;\n"
                    + "    var args = Array.prototype.slice.call(arguments, 2);\n"
                    + "    var count = 0;\n"
                    + "    var step = function () {\n"
                    + "      G.setTimeout(function () {\n"
                    + "        if (count++ >= 10) return;\n"
                    + "        try { fn.apply(null, args); } catch (e) { G.console.error(e); }\n"
                    + "        step();\n"
                    + "      }, ms);\n"
                    + "    };\n"
                    + "    step();\n"
                    + "    return ++intervalSeq;\n"
                    + "  };\n"
                    + "\n"
                    + "  function done(r) { G.__pmResult = G.__xyOk(r); }\n"
                    + "  function fail(e) { G.__pmResult = G.__xyErr(e); }\n"
                    + "  var callSeq = 0;\n"
                    + "  function ownedBy(seq, settle) { return function (v) { if (seq === callSeq) settle(v); }; }\n"
                    + "\n"
                    + "  G.__pmCall = function (fnName, a, b) {\n"
                    + "    G.__pmResult = null;\n"
                    + "    var seq = ++callSeq;\n"
                    + "    try {\n"
                    + "      var fn = G[fnName];\n"
                    + "      if (typeof fn !== 'function') throw new Error('宿主入口不存在: ' + fnName);\n"
                    + "      Promise.resolve(fn(a, b)).then(ownedBy(seq, done), ownedBy(seq, fail));\n"
                    + "    } catch (e) {\n"
                    + "      G.__pmResult = G.__xyErr(e);\n"
                    + "    }\n"
                    + "    return G.__pmResult === null ? '0' : '1';\n"
                    + "  };\n"
                    + "\n"
                    + "  G.__pmAwait = function (name) {\n"
                    + "    G.__pmResult = null;\n"
                    + "    var seq = ++callSeq;\n"
                    + "    try {\n"
                    + "      Promise.resolve(G[name]).then(ownedBy(seq, done), ownedBy(seq, fail));\n"
                    + "    } catch (e) {\n"
                    + "      G.__pmResult = G.__xyErr(e);\n"
                    + "    }\n"
                    + "    return G.__pmResult === null ? '0' : '1';\n"
                    + "  };\n"
                    + "\n"
                    + "  G.__pmPeek = function () {\n"
                    + "    return G.__pmResult === null ? '0' : G.__pmResult;\n"
                    + "  };\n"
                    + "})();";
            evaluateScript(ctx, driver, "driver");
        } catch (Exception error) {
            // A context whose setup failed is freed before the next call starts over.
            ctx.destroy();
            throw error;
        }
        context = ctx;
        return ctx;
    }

    /**
     * Setup failures are logged and rethrown as a checked Exception that names the stage, for
     * example "driver".
     */
    private void evaluateScript(QuickJSContext ctx, String script, String stage) throws Exception {
        try {
            ctx.evaluate(script, stage);
        } catch (Exception error) {
            Log.e("MusicFreeHost", "evaluate " + stage + " failed", error);
            throw new Exception("插件环境初始化失败（" + stage + "）：" + error.getMessage());
        }
    }

    private String evaluateOrThrow(QuickJSContext ctx, String code) {
        return evaluateToString(ctx, code, true);
    }

    /**
     * Non-string results go through String.valueOf, so the number 1 becomes "1". In strict mode a
     * JS exception becomes a RuntimeException; otherwise null is returned, which cannot be told
     * apart from a JS null or undefined.
     */
    private String evaluateToString(QuickJSContext ctx, String code, boolean strict) {
        try {
            Object result = ctx.evaluate(code, "driver");
            if (result instanceof String) {
                return (String) result;
            }
            if (result == null) {
                return null;
            }
            return String.valueOf(result);
        } catch (Exception error) {
            Log.d("MusicFreeHost", "evaluate failed: " + code, error);
            if (strict) {
                String message = error.getMessage() == null ? "插件执行异常" : error.getMessage();
                throw new RuntimeException(message, error);
            }
            return null;
        }
    }

    /**
     * Null becomes the JS undefined. Anything else is turned into text and quoted as a JSON
     * string, so 42 is passed as "42" and a"b as "a\"b", which is a valid JS string literal.
     */
    private String toJsLiteral(Object value) {
        if (value == null) {
            return "undefined";
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Blocks the caller until the task finishes. An ExecutionException is unwrapped to its cause,
     * and an empty message is replaced by a default. An interrupt is rethrown unchanged through
     * sneakyThrow.
     */
    private Object runOnExecutor(Callable task) {
        if (disposed.get()) {
            throw new IllegalStateException("插件运行环境已失效，请重新加载");
        }
        activeCalls.incrementAndGet();
        try {
            Future future = executor.submit(task);
            try {
                return future.get();
            } catch (ExecutionException error) {
                Throwable cause = error;
                if (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                String message = cause.getMessage() == null ? "插件执行失败" : cause.getMessage();
                throw new RuntimeException(message, cause);
            } catch (InterruptedException error) {
                throw PluginHost.<RuntimeException>sneakyThrow(error);
            }
        } finally {
            activeCalls.decrementAndGet();
        }
    }

    public void dispose() {
        // getAndSet makes repeated dispose calls no-ops.
        if (disposed.getAndSet(true)) {
            return;
        }
        try {
            // The destroy task is queued behind any pending tasks, a first load included, and
            // takes the context on the executor thread, the same thread that builds and owns it.
            // A rejected submit is only logged.
            executor.submit(() -> {
                QuickJSContext ctx = context;
                context = null;
                try {
                    if (ctx != null) ctx.destroy();
                } catch (Exception error) {
                    Log.d("MusicFreeHost", "destroy context failed", error);
                }
                return null;
            });
        } catch (Exception error) {
            Log.d("MusicFreeHost", "destroy submit failed", error);
        }
        bridge.close();
        // shutdown lets already-queued tasks, including the destroy, finish but accepts no new
        // ones.
        executor.shutdown();
    }

    /**
     * Returns Long.MAX_VALUE when no operation is active. Otherwise the result is clamped to at
     * least 1: with deadline 6000 and now 6500, it returns 1 rather than -500.
     */
    private long remainingTimeout() {
        long deadlineMs = deadline;
        if (deadlineMs == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(deadlineMs - SystemClock.elapsedRealtime(), 1L);
    }

    /**
     * Lenient evaluation, so a missing or failing __xyHttpReset is ignored.
     */
    private void resetHttp(QuickJSContext ctx) {
        evaluateToString(ctx, "globalThis.__xyHttpReset()", false);
    }

    private String readAsset(String path) throws IOException {
        InputStream input = appContext.getAssets().open(path);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Reads until read returns a non-positive count, then decodes the whole asset as
            // UTF-8.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /** 转发插件日志给监听器，忽略空消息。 */
    private void dispatchLog(String level, String message) {
        if (message == null) {
            return;
        }
        listener.onLog(level, message);
    }

    /** 不经包装地重新抛出受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so a checked InterruptedException leaves a method that does
        // not declare it. The RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
