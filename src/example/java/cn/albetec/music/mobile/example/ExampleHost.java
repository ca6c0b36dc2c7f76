/*
 * Runs a scripted session against the app's React Native parts under Robolectric. run() builds
 * MainActivity and a context whose JS side prints each emitted event, collects the native modules
 * by name and a view manager, then hands each non-blank, non-# line of the commands file to
 * runLine. Commands call @ReactMethods by reflection, feed the microphone or the document picker
 * from WAV files, drive the host lifecycle, views and back gestures. Calls ending in & leave their
 * promise in pending until a wait or the end of the run, and a resolved map's fields feed later
 * $NAME words. A daemon thread moves Robolectric's clock with real time.
 */
package cn.albetec.music.mobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

import cn.albetec.music.mobile.MainActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The example host: does React Native's part (starts the app, gives it a JS side that prints the
 * events it gets, and calls the modules) and runs the commands of the file that the system
 * property example.commands names. Run by `mvn -q -Pexample test -Dexample.commands=FILE`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  /**
   * Keyed by getName(), so a later module with the same name replaces an earlier one.
   */
  private final Map<String, NativeModule> modules = new HashMap<>();
  /**
   * Filled by the view command under the script's id; prop, attach and detach find views here
   * through view().
   */
  private final Map<Integer, View> views = new HashMap<>();
  /**
   * Promises of background calls that no wait has awaited yet; waitAll empties it.
   */
  private final List<Printed> pending = new ArrayList<>();
  /** The fields of the last map that a promise resolved with; `$NAME` stands for one. */
  private static volatile Map<String, Object> lastResult = new HashMap<>();
  private ViewManager<?> viewManager;
  private MainActivity activity;
  private ReactApplicationContext context;

  @Test
  public void run() throws Exception {
    // Set before the activity is built, so the app runs with the back-callback opt-in that the
    // back commands need to find a top callback.
    RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    context = new ReactApplicationContext(activity);
    context.initializeWithInstance(new CatalystInstance() {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Any method of any JS module interface prints "event" and its arguments, space-separated,
        // and returns null, so module events show up in the output in the order they are sent.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
          StringBuilder line = new StringBuilder("event");
          for (Object arg : args) {
            line.append(' ').append(arg);
          }
          print(line.toString());
          return null;
        }));
      }
    });
    // Puts the host in the resumed state before any module exists; the pause, resume and destroy
    // commands move it from here.
    context.onHostResume(activity);
    for (ReactPackage reactPackage : ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager().getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        modules.put(module.getName(), module);
      }
      // Reassigned for each package, so the first view manager of the last package is the one that
      // the view and prop commands use.
      viewManager = reactPackage.createViewManagers(context).get(0);
    }
    Thread clock = new Thread(() -> {
      // Robolectric's clock stands still; it moves here with real time.
      long last = System.nanoTime();
      while (true) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          return;
        }
        long now = System.nanoTime();
        // Advances by the real time that has passed since the last step, not a fixed 10 ms, so a
        // slow sleep still keeps the two clocks in step.
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
        last = now;
      }
    });
    clock.setDaemon(true);
    clock.start();
    // The whole file is read before the first command runs; lines are trimmed, so an indented #
    // line is a comment too.
    for (String line : Files.readAllLines(new File(System.getProperty("example.commands")).toPath())) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      try {
        runLine(line);
      } catch (Exception e) {
        // Reflective calls wrap the module's own exception in InvocationTargetException;
        // unwrapping prints that one. A failing line is printed and the run goes on to the next
        // line.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        print("error " + line + ": " + cause);
      }
    }
    // Background promises are awaited before the modules are invalidated, so their answers print
    // before teardown.
    waitAll();
    for (NativeModule module : modules.values()) {
      module.invalidate();
    }
    // Stops the clock thread; setDaemon above keeps it from holding the JVM open if the run throws
    // before here.
    clock.interrupt();
  }

  private void runLine(String line) throws Exception {
    List<String> words = words(line);
    // Never empty here, since blank lines are skipped before runLine.
    String command = words.get(0);
    switch (command) {
      case "call":
        call(line, words);
        break;
      case "wait":
        waitAll();
        break;
      case "grant":
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words.get(1));
        break;
      case "mic":
        // wav() puts the rate and channel count in the first 8 bytes; skipping them leaves only
        // the samples, which go to AudioRecord as they are, with the file's rate and channels not
        // passed on.
        ByteBuffer sound = wav(words.get(1));
        sound.position(8);
        short[] samples = new short[sound.remaining() / 2];
        sound.asShortBuffer().get(samples);
        // A one-element array so the anonymous source can move the read position.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
          @Override
          public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Hands out what is left, then 0 once the samples run out: with 10 left and size 4096
            // it returns 10, and every later read 0.
            int count = Math.min(size, samples.length - position[0]);
            System.arraycopy(samples, position[0], data, offset, count);
            position[0] += count;
            return count;
          }
        });
        break;
      case "pick":
        pick(words.get(1));
        break;
      case "pause":
        context.onHostPause();
        break;
      case "resume":
        context.onHostResume(activity);
        break;
      case "destroy":
        context.onHostDestroy();
        break;
      case "view":
        int id = Integer.parseInt(words.get(1));
        views.put(id, viewManager.createView(id, new ThemedReactContext(context, activity)));
        break;
      case "prop":
        View view = view(words.get(1));
        // Every @ReactProp method with the given name is invoked with the word parsed as a
        // boolean; an unknown name does nothing.
        for (Method method : viewManager.getClass().getMethods()) {
          ReactProp prop = method.getAnnotation(ReactProp.class);
          if (prop != null && prop.name().equals(words.get(2))) {
            method.invoke(viewManager, view, Boolean.parseBoolean(words.get(3)));
          }
        }
        break;
      case "attach":
        activity.addContentView(view(words.get(1)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        break;
      case "detach":
        View detached = view(words.get(1));
        ((ViewGroup) detached.getParent()).removeView(detached);
        break;
      case "back":
        back(words);
        break;
      default:
        throw new IllegalArgumentException("unknown command");
    }
  }

  private void call(String line, List<String> words) throws Exception {
    NativeModule module = modules.get(words.get(1));
    String label = words.get(1) + "." + words.get(2);
    // A trailing & marks a background call; it is not an argument.
    boolean background = words.get(words.size() - 1).equals("&");
    // The words after module and method name, without the &.
    List<String> given = words.subList(3, words.size() - (background ? 1 : 0));
    for (Method method : module.getClass().getMethods()) {
      ReactMethod reactMethod = method.getAnnotation(ReactMethod.class);
      if (reactMethod == null || !method.getName().equals(words.get(2))) {
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      Printed promise = null;
      // Words are taken by parameter index, so the word at a Promise's position is skipped: for
      // (String, Promise) one word fills the String, for (Promise, String) the String takes the
      // second word.
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          args[i] = promise = new Printed(label);
        } else {
          args[i] = convert(types[i], given.get(i));
        }
      }
      Object value = method.invoke(module, args);
      // A synchronous method prints its return value; a promise call blocks until it settles
      // unless it is backgrounded. A call with neither prints nothing.
      if (reactMethod.isBlockingSynchronousMethod()) {
        print("return " + label + " " + value);
      } else if (promise != null && background) {
        pending.add(promise);
      } else if (promise != null) {
        promise.await();
      }
      // Only the first @ReactMethod with the name, in getMethods order, is called.
      return;
    }
    throw new IllegalArgumentException("no such method");
  }

  private Object convert(Class<?> type, String word) throws Exception {
    // $NAME becomes the field of the last resolved map, or "null" when it has none; the result can
    // then start with @ and be read as a file too.
    if (word.startsWith("$")) {
      word = String.valueOf(lastResult.get(word.substring(1)));
    }
    if (word.startsWith("@")) {
      word = new String(Files.readAllBytes(new File(word.substring(1)).toPath()), StandardCharsets.UTF_8);
    }
    // Parsed by the parameter's type; any other type, such as String, gets the word itself.
    if (type == double.class || type == Double.class) {
      return Double.parseDouble(word);
    }
    if (type == int.class || type == Integer.class) {
      return Integer.parseInt(word);
    }
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.parseBoolean(word);
    }
    return word;
  }

  /** Answers the activity that the app started last, as the document picker would. */
  private void pick(String path) throws Exception {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // Fails when nothing was started for a result, such as a pick that no picker call came before.
    if (started == null) {
      throw new IllegalStateException("no activity was started");
    }
    if (path.equals("cancel")) {
      // "cancel" answers without data, as a dismissed picker would.
      context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);
      return;
    }
    ByteBuffer data = wav(path);
    Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
    // wav() holds the rate at byte 0 and the channel count at byte 4.
    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", data.getInt(0), data.getInt(4));
    byte[] pcm = new byte[data.limit() - 8];
    data.position(8);
    data.get(pcm);
    // Registered under the same uri that the result intent carries, so an extractor opened on the
    // picked uri gets this track.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), format, pcm);
    // A pass-through decoder: the track already holds 16-bit PCM.
    ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    // Delivered through the context, so the module that started the picker gets the answer with
    // its own request code.
    context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
  }

  private void back(List<String> words) {
    // Acts on the window dispatcher's top callback, which while a back view is attached is
    // MainActivity's.
    OnBackInvokedCallback top = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
    String step = words.get(1);
    // "invoke" works on any callback; cancel, start and progress need an animation callback.
    if (step.equals("invoke")) {
      top.onBackInvoked();
      return;
    }
    if (!(top instanceof OnBackAnimationCallback)) {
      throw new IllegalStateException("the top back callback takes no gesture");
    }
    OnBackAnimationCallback gesture = (OnBackAnimationCallback) top;
    if (step.equals("cancel")) {
      gesture.onBackCancelled();
    } else if (step.equals("start")) {
      // "start" is a zero-progress event from the left edge; any other step word takes its
      // progress from the next word, as in "back progress 0.5".
      gesture.onBackStarted(new BackEvent(0, 0, 0, BackEvent.EDGE_LEFT));
    } else {
      gesture.onBackProgressed(new BackEvent(0, 0, Float.parseFloat(words.get(2)), BackEvent.EDGE_LEFT));
    }
  }

  private View view(String id) {
    View view = views.get(Integer.parseInt(id));
    if (view == null) {
      throw new IllegalArgumentException("no view " + id);
    }
    return view;
  }

  private void waitAll() throws InterruptedException {
    // Awaited in the order they were started; each waits up to 120 s.
    for (Printed promise : pending) {
      promise.await();
    }
    pending.clear();
  }

  /**
   * A 16-bit PCM WAV file as little-endian bytes: its sample rate and channel count (two ints),
   * then its samples.
   */
  private static ByteBuffer wav(String path) throws Exception {
    ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    int rate = 0;
    int channels = 0;
    // Walks the chunks after the 12-byte RIFF/WAVE header; each takes its 8-byte header plus its
    // size, padded to even. A MakeSounds file has fmt of size 16 at 12, so data follows at 12 + 8
    // + 16 = 36.
    for (int at = 12; at + 8 <= file.limit(); at += 8 + file.getInt(at + 4) + (file.getInt(at + 4) & 1)) {
      String chunk = new String(file.array(), at, 4, StandardCharsets.US_ASCII);
      if (chunk.equals("fmt ")) {
        // The channel count is the fmt body's bytes 2–3, the rate its bytes 4–7.
        channels = file.getShort(at + 10);
        rate = file.getInt(at + 12);
      } else if (chunk.equals("data")) {
        // Clipped to the bytes present, so a truncated file gives what it holds. A data chunk
        // before fmt leaves rate and channels at 0.
        int size = Math.min(file.getInt(at + 4), file.limit() - at - 8);
        ByteBuffer out = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(rate).putInt(channels).put(file.array(), at + 8, size);
        return out;
      }
    }
    throw new IllegalArgumentException("not a PCM WAV file: " + path);
  }

  /** A line's words: a word in single quotes may hold spaces. */
  private static List<String> words(String line) {
    // Runs of spaces are skipped; an unclosed quote runs to the end of the line. "call M f 'a b'
    // &" gives call, M, f, "a b", &.
    List<String> words = new ArrayList<>();
    int at = 0;
    while (at < line.length()) {
      if (line.charAt(at) == ' ') {
        at++;
      } else if (line.charAt(at) == '\'') {
        int end = line.indexOf('\'', at + 1);
        end = end < 0 ? line.length() : end;
        words.add(line.substring(at + 1, end));
        at = end + 1;
      } else {
        int end = line.indexOf(' ', at);
        end = end < 0 ? line.length() : end;
        words.add(line.substring(at, end));
        at = end;
      }
    }
    return words;
  }

  /**
   * Synchronized so lines from the JS proxy, module threads and the main thread never interleave.
   */
  private static synchronized void print(String line) {
    System.out.println(line);
  }

  /** A promise that prints how it settles. */
  private static final class Printed implements Promise {
    private final String label;
    /**
     * Counted down once by resolve or by reject.
     */
    private final CountDownLatch settled = new CountDownLatch(1);

    Printed(String label) {
      this.label = label;
    }

    @Override
    public void resolve(Object value) {
      if (value instanceof WritableMap) {
        // Only a WritableMap replaces the fields; any other value leaves the previous ones for
        // $NAME.
        lastResult = ((WritableMap) value).toHashMap();
      }
      // Long strings (Base64 PCM) are cut for the reader.
      print("resolve " + label + " " + String.valueOf(value).replaceAll("\"([^\"]{40})[^\"]{200,}\"", "\"$1…\""));
      settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
      print("reject " + label + " " + code + " " + message);
      settled.countDown();
    }

    void await() throws InterruptedException {
      // An unsettled promise prints an error after 120 s and the run goes on.
      if (!settled.await(120, TimeUnit.SECONDS)) {
        print("error " + label + ": no answer in 120 s");
      }
    }
  }
}
