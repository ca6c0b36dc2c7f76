/*
 * Builds the app as React Native starts it, once per test. The constructor resets CookieStore's
 * static state, builds MainActivity, gives a context a JS side that records each event, resumes
 * it, and collects every package's modules and view managers for part() to find by type. Answer
 * lets a test block on a promise's outcome.
 */
package cn.albetec.music.mobile;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app as React Native starts it: MainActivity, a resumed context with a JS side, the package's parts. */
public final class TestApp {
  /** Every module and view event that reached the JS side, as the text of its arguments. */
  public final List<String> events = new CopyOnWriteArrayList<>();
  public final MainActivity activity;
  public final ReactApplicationContext context;
  private final List<Object> parts = new ArrayList<>();

  public TestApp() {
    // Reset before anything is built, so no module starts from cookies or storage left in static
    // fields by an earlier test.
    restartProcess();
    RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    context = new ReactApplicationContext(activity);
    context.initializeWithInstance(new CatalystInstance() {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
          // Recorded as Arrays.toString, such as "[plugin-action, {...}]", the form tests compare
          // against.
          events.add(Arrays.toString(args));
          return null;
        }));
      }
    });
    context.onHostResume(activity);
    for (ReactPackage reactPackage : ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager().getPackages()) {
      parts.addAll(reactPackage.createNativeModules(context));
      parts.addAll(reactPackage.createViewManagers(context));
    }
  }

  /** What a new process starts with: CookieStore forgets what it loaded and where its file is. */
  public static void restartProcess() {
    try {
      Class<?> store = Class.forName("cn.albetec.music.mobile.musicfree.CookieStore");
      // For each named static field: a Map is emptied in place; otherwise "loaded" becomes false
      // and the others null. A missing field surfaces as IllegalStateException.
      for (String name : new String[]{"loaded", "storeFile", "cookies", "storage"}) {
        Field field = store.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof Map) {
          ((Map<?, ?>) field.get(null)).clear();
        } else {
          field.set(null, name.equals("loaded") ? (Object) false : null);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public <T> T part(Class<T> type) {
    for (Object part : parts) {
      // The first part in package order that is an instance of the type.
      if (type.isInstance(part)) {
        return type.cast(part);
      }
    }
    throw new AssertionError("no " + type);
  }

  /** A promise whose outcome a test awaits: the resolved value, or "rejected CODE MESSAGE". */
  public static class Answer implements Promise {
    private final CompletableFuture<Object> outcome = new CompletableFuture<>();

    @Override
    public void resolve(Object value) {
      outcome.complete(value);
    }

    @Override
    public void reject(String code, String message) {
      // Completes normally with text, so a test compares a rejection with equals instead of
      // catching it.
      outcome.complete("rejected " + code + " " + message);
    }

    public boolean done() {
      return outcome.isDone();
    }

    public Object get() throws Exception {
      // Throws TimeoutException after 30 s if nothing settled; done() lets a test poll without
      // blocking.
      return outcome.get(30, TimeUnit.SECONDS);
    }
  }
}
