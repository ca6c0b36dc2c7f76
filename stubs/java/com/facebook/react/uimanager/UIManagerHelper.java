// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class UIManagerHelper {
  /** The surface id of views outside a Fabric surface. */
  public static final int NO_SURFACE_ID = -1;

  private UIManagerHelper() {
  }

  /** Null while the context has no JS side to hand events to. */
  public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    if (!context.hasActiveCatalystInstance()) {
      return null;
    }
    return event -> event.dispatch(context.getJSModule(RCTEventEmitter.class));
  }

  public static int getSurfaceId(Context context) {
    return NO_SURFACE_ID;
  }
}
