/*
 * Tests CookieStore's static cookie jar and key-value storage. Each test starts as a new process:
 * the static fields are reset through TestApp and the store is pointed at the app's files
 * directory. Covers domain matching, removal by expiry and keeping both across a reset through
 * plugin_host_store.json.
 */
package cn.albetec.music.mobile.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.albetec.music.mobile.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieStoreTest {
  private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

  @Before
  public void newProcess() {
    TestApp.restartProcess();
    // Called after the reset, so the store works from this directory's file.
    CookieStore.initialize(dir);
  }

  @Test
  public void domainMustCoverTheHostAndReachesItsSubdomains() {
    CookieStore.setCookies("https://www.site.test/login", Arrays.asList("sid=1; Domain=.site.test; Path=/", "evil=2; Domain=other.test"));
    assertEquals("sid=1", CookieStore.getCookieHeader("https://api.site.test/"));
    assertEquals("", CookieStore.getCookieHeader("https://other.test/"));
    // notsite.test ends in "site.test" yet is no subdomain of .site.test.
    assertEquals("", CookieStore.getCookieHeader("https://notsite.test/"));
  }

  @Test
  public void zeroMaxAgeAndPastExpiresRemoveACookie() {
    String url = "https://site.test/";
    CookieStore.setCookies(url, Arrays.asList("a=1", "b=2", "c=3"));
    // Max-Age 0 and a past Expires remove a and b; c keeps its new value, since both its Max-Age
    // and its Expires lie ahead.
    CookieStore.setCookies(url, Arrays.asList(
        "a=; Max-Age=0",
        "b=; Expires=Thu, 01 Jan 1970 00:00:00 GMT",
        "c=4; Expires=Fri, 01 Jan 2100 00:00:00 GMT; Max-Age=60"));
    assertEquals("c=4", CookieStore.getCookieHeader(url));
  }

  @Test
  public void storeFileKeepsCookiesAndStorageAcrossARestart() throws Exception {
    CookieStore.setCookies("https://site.test/", Arrays.asList("sid=abc"));
    CookieStore.putStorage("token", "t1");
    CookieStore.putStorage("gone", "x");
    CookieStore.removeStorage("gone");
    File file = new File(dir, "plugin_host_store.json");
    // The file is written in the background, so this polls up to 5 s for the token; the extra 100
    // ms leaves room for later writes, as the reloaded store must not hold "gone".
    long end = System.currentTimeMillis() + 5000;
    while (!(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("token"))) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    Thread.sleep(100);
    newProcess();
    assertEquals("sid=abc", CookieStore.getCookieHeader("https://site.test/"));
    assertEquals("t1", CookieStore.getStorage("token"));
    assertEquals(null, CookieStore.getStorage("gone"));
  }
}
