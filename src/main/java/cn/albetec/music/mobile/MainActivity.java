/*
 * Passes the system back gesture to the newest attached back view. addBackView and removeBackView
 * keep an ordered list and keep one animation callback registered with the dispatcher only while
 * the list is non-empty; each gesture step becomes a progress value for the last view.
 */
package cn.albetec.music.mobile;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedDispatcher;

import cn.albetec.music.mobile.utils.SettingsBackViewManager.BackView;

import com.facebook.react.ReactActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ReactActivity {
  /**
   * The enabled, attached back views, oldest first. The back callback is registered only while
   * this holds one, so otherwise back does what it did before.
   */
  private final List<BackView> backViews = new ArrayList<>();
  /**
   * Start and progress pass the event's progress; invoking sends 1 and cancelling 0, so the view
   * always ends on a full or an abandoned gesture.
   */
  private final OnBackAnimationCallback backCallback = new OnBackAnimationCallback() {
    @Override
    public void onBackStarted(BackEvent event) {
      sendProgress(event.getProgress());
    }

    @Override
    public void onBackProgressed(BackEvent event) {
      sendProgress(event.getProgress());
    }

    @Override
    public void onBackInvoked() {
      sendProgress(1);
    }

    @Override
    public void onBackCancelled() {
      sendProgress(0);
    }
  };

  public void addBackView(BackView view) {
    // A duplicate add returns early, so the callback is never registered twice.
    if (backViews.contains(view)) {
      return;
    }
    backViews.add(view);
    if (backViews.size() == 1) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }
  }

  public void removeBackView(BackView view) {
    // Unregisters only when a removal empties the list; removing a view that is not listed does
    // nothing.
    if (backViews.remove(view) && backViews.isEmpty()) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    }
  }

  // The newest view takes the gesture.
  private void sendProgress(float progress) {
    if (!backViews.isEmpty()) {
      backViews.get(backViews.size() - 1).sendProgress(progress);
    }
  }
}
