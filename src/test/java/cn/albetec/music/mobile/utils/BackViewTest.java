/*
 * Checks, under Robolectric, which SettingsBackViewManager views take part in predictive back. A
 * view that is back-enabled and attached to the window should put an OnBackAnimationCallback on
 * top of the window's back dispatcher, and its gesture calls come back as topBackProgress events
 * for that view's tag.
 */
package cn.albetec.music.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

import cn.albetec.music.mobile.TestApp;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackViewTest {
  private final TestApp app = new TestApp();
  private final SettingsBackViewManager manager = app.part(SettingsBackViewManager.class);

  /**
   * Returns the callback the window's back dispatcher would call first, so a test sees what
   * adding, enabling or removing a view changed.
   */
  private OnBackInvokedCallback top() {
    return app.activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
  }

  private ReactViewGroup view(int tag) {
    return manager.createView(tag, new ThemedReactContext(app.context, app.activity));
  }

  @Test
  public void enabledAttachedViewGetsRemainingProgress() {
    ReactViewGroup view = view(7);
    manager.setBackEnabled(view, true);
    app.activity.addContentView(view, new ReactViewGroup.LayoutParams(10, 10));
    // This cast throws ClassCastException unless the enabled, attached view has put an animation
    // callback on top.
    OnBackAnimationCallback gesture = (OnBackAnimationCallback) top();
    gesture.onBackStarted(new BackEvent(0, 0, 0.25f, BackEvent.EDGE_LEFT));
    gesture.onBackProgressed(new BackEvent(0, 0, 0.5f, BackEvent.EDGE_LEFT));
    gesture.onBackInvoked();
    gesture.onBackCancelled();
    // Each event carries one minus the gesture's progress: 0.25 gives 0.75 and 0.5 gives 0.5.
    // Invoking reports 0 and cancelling reports 1.
    assertEquals(Arrays.asList(
        "[7, topBackProgress, {\"progress\":0.75}]",
        "[7, topBackProgress, {\"progress\":0.5}]",
        "[7, topBackProgress, {\"progress\":0}]",
        "[7, topBackProgress, {\"progress\":1}]"), app.events);
  }

  @Test
  public void disabledOrDetachedViewGetsNothing() {
    ReactViewGroup disabled = view(8);
    app.activity.addContentView(disabled, new ReactViewGroup.LayoutParams(10, 10));
    // View 9 is enabled but never added to a window, so it must not register.
    manager.setBackEnabled(view(9), true);
    assertFalse(top() instanceof OnBackAnimationCallback);
    ReactViewGroup detached = view(10);
    manager.setBackEnabled(detached, true);
    app.activity.addContentView(detached, new ReactViewGroup.LayoutParams(10, 10));
    ((ViewGroup) detached.getParent()).removeView(detached);
    // Removing the enabled view from its parent must take its callback off the dispatcher again.
    assertFalse(top() instanceof OnBackAnimationCallback);
  }
}
