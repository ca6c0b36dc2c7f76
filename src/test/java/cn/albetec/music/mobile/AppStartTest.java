/*
 * Checks that the started app hands React Native the project's package: the two modules and the
 * view manager are found by type through TestApp, and each reports its expected name.
 */
package cn.albetec.music.mobile;

import static org.junit.Assert.assertEquals;

import cn.albetec.music.mobile.musicfree.MusicFreeModule;
import cn.albetec.music.mobile.utils.MusicRecognitionModule;
import cn.albetec.music.mobile.utils.SettingsBackViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startsMainActivityAndHandsOnTheProjectPackage() {
    TestApp app = new TestApp();
    assertEquals("MusicFreeModule", app.part(MusicFreeModule.class).getName());
    assertEquals("MusicRecognitionModule", app.part(MusicRecognitionModule.class).getName());
    assertEquals("QSettingsBackView", app.part(SettingsBackViewManager.class).getName());
  }
}
