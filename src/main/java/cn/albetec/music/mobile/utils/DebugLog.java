/*
 * Writes debug-level messages to Android's log under one fixed tag.
 */
package cn.albetec.music.mobile.utils;

import android.util.Log;

public final class DebugLog {
  private static final String TAG = "MusicDebug";

  private DebugLog() {
  }

  public static void log(String message) {
    Log.d(TAG, message);
  }
}
