/*
 * Gives React Native its host: getReactNativeHost returns one ReactNativeHost made with the
 * application, whose package list holds only a new MusicPackage.
 */
package cn.albetec.music.mobile;

import android.app.Application;

import cn.albetec.music.mobile.utils.MusicPackage;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.singletonList(new MusicPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
