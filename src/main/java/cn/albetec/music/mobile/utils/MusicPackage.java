/*
 * Lists the app's native parts for React Native: each call builds a plugin module and a
 * recognition module, both bound to the given context, and one back-view manager.
 */
package cn.albetec.music.mobile.utils;

import cn.albetec.music.mobile.musicfree.MusicFreeModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's native modules and views, handed to React Native by MainApplication. */
public class MusicPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // New instances on every call; none are cached here.
    return Arrays.asList(new MusicFreeModule(reactContext), new MusicRecognitionModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.singletonList(new SettingsBackViewManager());
  }
}
