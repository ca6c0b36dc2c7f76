/*
 * A React Native view manager whose view registers itself with MainActivity through addBackView
 * while it is attached and backEnabled is true, and removes itself otherwise. The backEnabled prop
 * and attach/detach callbacks drive that registration. sendProgress dispatches a topBackProgress
 * event, which JavaScript receives through the onBackProgress prop.
 */
package cn.albetec.music.mobile.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.albetec.music.mobile.MainActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

import java.util.HashMap;
import java.util.Map;

public class SettingsBackViewManager extends ReactViewManager {
  public static class BackView extends ReactViewGroup {
    private final ThemedReactContext reactContext;
    /**
     * Remembers the prop so onAttachedToWindow can apply a value set before the view was attached.
     */
    private boolean backEnabled;

    BackView(@NonNull ThemedReactContext reactContext) {
      super(reactContext);
      this.reactContext = reactContext;
    }

    /**
     * Returns null when there is no current activity or it is not a MainActivity, and callers then
     * skip registration.
     */
    private MainActivity getMainActivity() {
      Activity activity = this.reactContext.getCurrentActivity();
      return activity instanceof MainActivity ? (MainActivity)activity : null;
    }

    public void sendProgress(float progress) {
      // If no dispatcher is found, the progress is dropped.
      EventDispatcher eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(this.reactContext, this.getId());
      if (eventDispatcher != null) {
        eventDispatcher.dispatchEvent(new ProgressEvent(UIManagerHelper.getSurfaceId(this.reactContext), this.getId(), progress));
      }
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The prop may arrive before attachment, when setBackEnabled removes instead of adds, so it
      // is applied again here.
      this.setBackEnabled(this.backEnabled);
    }

    @Override
    protected void onDetachedFromWindow() {
      // Unregisters before detaching so the activity does not keep a view that is off screen.
      MainActivity activity = this.getMainActivity();
      if (activity != null) {
        activity.removeBackView(this);
      }
      super.onDetachedFromWindow();
    }

    void setBackEnabled(boolean enabled) {
      this.backEnabled = enabled;
      MainActivity activity = this.getMainActivity();
      DebugLog.log("back view=" + this.getId() + " enabled=" + enabled + " attached=" + this.isAttachedToWindow() + " activity=" + (activity != null));
      if (activity != null) {
        // Registers only when enabled and attached; any other combination removes the view.
        if (enabled && this.isAttachedToWindow()) {
          activity.addBackView(this);
        } else {
          activity.removeBackView(this);
        }
      }
    }
  }

  private static class ProgressEvent extends Event {
    private final float progress;

    ProgressEvent(int surfaceId, int viewId, float progress) {
      super(surfaceId, viewId);
      this.progress = progress;
    }

    @Override
    public String getEventName() {
      return "topBackProgress";
    }

    // Reports the remaining progress, clamped to [0, 1] and inverted.
    @Override
    protected WritableMap getEventData() {
      WritableMap data = Arguments.createMap();
      // For example, progress 0.25 reports 0.75, and 1.5 clamps to 1 and reports 0.
      data.putDouble("progress", 1 - Math.max(0, Math.min(1, this.progress)));
      return data;
    }
  }

  @NonNull
  @Override
  public String getName() {
    return "QSettingsBackView";
  }

  @NonNull
  @Override
  public ReactViewGroup createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new BackView(reactContext);
  }

  /**
   * Defaults to false, so the view stays unregistered until JavaScript enables it.
   */
  @ReactProp(name = "backEnabled", defaultBoolean = false)
  public void setBackEnabled(ReactViewGroup view, boolean enabled) {
    ((BackView)view).setBackEnabled(enabled);
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    Map<String, Object> events = new HashMap<>();
    // Parent events are merged so the base view's direct events stay registered alongside
    // onBackProgress.
    Map<String, Object> parentEvents = super.getExportedCustomDirectEventTypeConstants();
    if (parentEvents != null) {
      events.putAll(parentEvents);
    }
    Map<String, String> backProgress = new HashMap<>();
    backProgress.put("registrationName", "onBackProgress");
    events.put("topBackProgress", backProgress);
    return events;
  }
}
