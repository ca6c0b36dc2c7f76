/*
 * A React Native bridge module that keeps one PluginHost per runtime id and runs plugin loading,
 * method calls and user-variable updates on a small thread pool, settling each JS promise from
 * there. The host map is guarded by the module's monitor, and loading replaces and disposes any
 * host under the same id. So callMethod and setUserVars only work after loadMusicFree has
 * registered that id. Host log callbacks reach JS as "plugin-action" events only while JS
 * listeners are registered.
 */
package cn.albetec.music.mobile.musicfree;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import decoder.ScriptDecoder;

public class MusicFreeModule extends ReactContextBaseJavaModule {
  private static final String TAG = "MusicFreeModule";
  private static final String EVENT_NAME = "plugin-action";

  private final Map<String, PluginHost> hosts = new HashMap<>();
  /**
   * Six daemon threads cap concurrent plugin work at six, so further calls queue, and these
   * threads do not keep the process alive.
   */
  private final ExecutorService callers = Executors.newFixedThreadPool(6, runnable -> {
    Thread thread = new Thread(runnable, "MusicFreeCall");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Tracks JS subscriptions through addListener and removeListeners, and sendLog reads it to
   * decide whether emitting an event is worthwhile.
   */
  private int listenerCount = 0;

  public MusicFreeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // The app's files directory is handed to CookieStore before any host exists.
    CookieStore.initialize(reactContext.getApplicationContext().getFilesDir());
  }

  @Override
  public String getName() {
    return "MusicFreeModule";
  }

  @ReactMethod
  public void loadMusicFree(String runtimeId, String scriptSource, String pluginUrl, String pluginId, Promise promise) {
    PluginHost host;
    // Removal and insertion happen under one lock, so a concurrent findHost sees either the old
    // host or the new one, never an empty slot.
    synchronized (this) {
      PluginHost previous = hosts.remove(runtimeId);
      if (previous != null) previous.dispose();
      host = new PluginHost(
        pluginId,
        getReactApplicationContext(),
        (level, log) -> sendLog(runtimeId, level, log)
      );
      hosts.put(runtimeId, host);
    }
    // The host captured above is the one loaded, even if a later call replaces it in the map.
    callers.execute(() -> {
      try {
        Object result = host.loadPlugin(scriptSource, pluginUrl);
        promise.resolve(result);
      } catch (Exception error) {
        promise.reject("musicfree_load_failed", messageOf(error));
      }
    });
  }

  @ReactMethod
  public void callMethod(String runtimeId, String method, String argsJson, double timeoutMsValue, Promise promise) {
    // The call's time budget in ms. JS numbers arrive as doubles; the cast drops any fraction, so
    // 12.9 becomes 12.
    long timeoutMs = (long) timeoutMsValue;
    // An unknown id rejects right away on the bridge thread without touching the pool.
    PluginHost host = findHost(runtimeId);
    if (host == null) {
      promise.reject("musicfree_no_runtime", "插件运行环境已失效，请重新加载");
      return;
    }
    callers.execute(() -> {
      try {
        Object result = host.callMusicFree(method, argsJson, timeoutMs);
        promise.resolve(result);
      } catch (Exception error) {
        promise.reject("musicfree_call_failed", messageOf(error));
      }
    });
  }

  @ReactMethod
  public void setUserVars(String runtimeId, String varsJson, Promise promise) {
    PluginHost host = findHost(runtimeId);
    if (host == null) {
      promise.reject("musicfree_no_runtime", "插件运行环境已失效，请重新加载");
      return;
    }
    callers.execute(() -> {
      try {
        host.setUserVars(varsJson);
        promise.resolve(null);
      } catch (Exception error) {
        promise.reject("musicfree_set_vars_failed", messageOf(error));
      }
    });
  }

  /**
   * Runs on the JS thread and returns the decoded string directly instead of through a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String decodeScript(String value) {
    return ScriptDecoder.decode(value);
  }

  @ReactMethod
  public void destroyRuntime(String runtimeId) {
    synchronized (this) {
      PluginHost host = hosts.remove(runtimeId);
      if (host != null) host.dispose();
    }
  }

  @ReactMethod
  public void destroyAll() {
    synchronized (this) {
      // Iterating over a copy of the keys lets the loop remove entries without a
      // ConcurrentModificationException.
      for (String runtimeId : new ArrayList<>(hosts.keySet())) {
        PluginHost host = hosts.remove(runtimeId);
        if (host != null) host.dispose();
      }
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    listenerCount++;
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Clamped so extra removals cannot go negative, e.g. 2 listeners minus 3 gives 0 rather than
    // -1.
    listenerCount -= count;
    if (listenerCount < 0) listenerCount = 0;
  }

  @Override
  public void invalidate() {
    // Hosts are disposed before the pool stops, and shutdownNow interrupts running calls and
    // discards queued ones.
    destroyAll();
    callers.shutdownNow();
    super.invalidate();
  }

  private synchronized PluginHost findHost(String runtimeId) {
    return hosts.get(runtimeId);
  }

  private String messageOf(Exception error) {
    String message = error.getMessage();
    // A null or blank message such as "  " is replaced by the generic failure text.
    return message == null || message.trim().isEmpty() ? "插件执行失败" : message;
  }

  private void sendLog(String runtimeId, String level, String log) {
    Log.d(TAG, "[" + runtimeId + "][" + level + "] " + log);
    ReactContext context = getReactApplicationContext();
    // Every line goes to logcat, but the JS event is sent only with a listener and a live bridge.
    if (listenerCount <= 0 || !context.hasActiveCatalystInstance()) return;
    WritableMap event = Arguments.createMap();
    event.putString("runtimeId", runtimeId);
    event.putString("action", "log");
    event.putString("level", level);
    event.putString("log", log);
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_NAME, event);
  }
}
