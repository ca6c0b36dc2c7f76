// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
// React Native itself calls initializeWithInstance once its JS side runs, and passes the host
// activity's lifecycle and results on through onHost* and onActivityResult.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityEventListeners = new CopyOnWriteArraySet<>();
  private volatile CatalystInstance catalystInstance;
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(CatalystInstance instance) {
    catalystInstance = instance;
  }

  public boolean hasActiveCatalystInstance() {
    return catalystInstance != null;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    CatalystInstance instance = catalystInstance;
    if (instance == null) {
      throw new IllegalStateException("Tried to access a JS module before the React instance was fully set up");
    }
    return instance.getJSModule(moduleInterface);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * React Native at once calls onHostResume on a listener added while the host is resumed. This
   * stub only stores the listener.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  /**
   * Unlike React Native, this stub keeps no lifecycle state and makes no main-thread check.
   */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
