/*
 * Tests MusicFreeModule end to end: each test loads a JS plugin as runtime "rt" through load(),
 * calls its methods through call() and compares the JSON text the promises resolve with. A local
 * HttpServer plays the music site; plugins reach it as plugin.test on its port, while direct
 * loopback URLs are expected to be refused. stop() invalidates the module and stops the server
 * after each test.
 */
package cn.albetec.music.mobile.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.albetec.music.mobile.TestApp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MusicFreeModuleTest {
  /**
   * JUnit builds these per test, so each test gets a fresh app whose cookie store was reset.
   */
  private TestApp app = new TestApp();
  private MusicFreeModule module = app.part(MusicFreeModule.class);
  private HttpServer site;
  private String base;
  /**
   * Holds /hold requests until counted down, at most 5 s each.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  /** The music site that plugins call, reached as plugin.test. */
  @Before
  public void startSite() throws Exception {
    // Port 0 lets the system pick a free port, which base and /away then use.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body;
      // /bytes sends raw bytes, /gbk GBK text with its charset header, /away a redirect to a
      // loopback /echo, /hold waits on release; any other path, /missing included, echoes the
      // method, query, Cookie, X-Token and body as JSON and sets sid=s1.
      if (path.equals("/bytes")) {
        body = new byte[]{0, 1, 2, (byte) 255};
      } else if (path.equals("/gbk")) {
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=gbk");
        body = "中文歌词".getBytes(Charset.forName("GBK"));
      } else if (path.equals("/away")) {
        exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + site.getAddress().getPort() + "/echo");
        body = new byte[0];
      } else if (path.equals("/hold")) {
        try {
          release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        body = "held".getBytes(StandardCharsets.UTF_8);
      } else {
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("query", exchange.getRequestURI().getQuery());
        echo.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
        echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
        echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
        body = new JSONObject(echo).toString().getBytes(StandardCharsets.UTF_8);
      }
      // 404 for /missing, 302 for /away, 200 for the rest.
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/away") ? 302 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // A pooled executor, so a held request does not stop the others from being answered.
    site.setExecutor(Executors.newCachedThreadPool());
    site.start();
    base = "http://plugin.test:" + site.getAddress().getPort();
  }

  @After
  public void stop() {
    module.invalidate();
    site.stop(0);
  }

  private Object load(String script) throws Exception {
    TestApp.Answer answer = new TestApp.Answer();
    // BASE in the script becomes the site's base; the plugin's URL is base/plugin.js.
    module.loadMusicFree("rt", script.replace("BASE", base), base + "/plugin.js", "test", answer);
    return answer.get();
  }

  private Object call(String method, String argsJson) throws Exception {
    TestApp.Answer answer = new TestApp.Answer();
    // Every call gets the same timeout of 10000 unless a test calls callMethod itself.
    module.callMethod("rt", method, argsJson, 10000, answer);
    return answer.get();
  }

  @Test
  public void loadGivesThePluginsInfoAndRejectsAThrowingScript() throws Exception {
    // Loading resolves with the plugin's platform, version and the names of its function members;
    // a throwing script rejects with musicfree_load_failed and the error, and so does one
    // exporting a number.
    assertEquals("{\"platform\":\"Demo\",\"version\":\"1.0\",\"methods\":[\"search\"]}",
        load("module.exports = { platform: 'Demo', version: '1.0', search: async () => [] };"));
    assertEquals("rejected musicfree_load_failed Error: broken", load("throw new Error('broken');"));
    assertTrue(((String) load("module.exports = 42;")).startsWith("rejected musicfree_load_failed"));
  }

  @Test
  public void callAnswersFromTheSitesResponse() throws Exception {
    load("const axios = require('axios');\n"
        + "module.exports = { platform: 'Demo', async search(query, page, type) {\n"
        + "  const res = await axios.get('BASE/search', { params: { q: query, page } });\n"
        + "  return { isEnd: true, data: [{ id: res.data.query, type }] };\n"
        + "} };");
    // The echoed query "q=love&page=1" shows the params sent in order; the result comes wrapped as
    // ok/data.
    assertEquals("{\"ok\":true,\"data\":{\"isEnd\":true,\"data\":[{\"id\":\"q=love&page=1\",\"type\":\"music\"}]}}",
        call("search", "[\"love\", 1, \"music\"]"));
    // A method the plugin lacks resolves with ok false and a message, not a rejection.
    assertEquals("{\"ok\":false,\"error\":\"插件不支持此方法: getLyric\"}", call("getLyric", "[]"));
  }

  @Test
  public void callEndsInTheTimeoutMessageOrRejectsAnUnknownRuntime() throws Exception {
    TestApp.Answer unknown = new TestApp.Answer();
    module.callMethod("nobody", "search", "[]", 1000, unknown);
    // An unknown runtime id rejects with musicfree_no_runtime.
    assertEquals("rejected musicfree_no_runtime 插件运行环境已失效，请重新加载", unknown.get());
    load("const axios = require('axios');\n"
        + "module.exports = { platform: 'Demo',\n"
        + "  wait: () => axios.get('BASE/hold').catch(() => axios.get('BASE/echo')).then(() => 'late'),\n"
        + "  next: () => axios.get('BASE/hold').then(res => res.data) };");
    TestApp.Answer answer = new TestApp.Answer();
    module.callMethod("rt", "wait", "[]", 1000, answer);
    // The plugin is stuck on /hold; the call's timeout of 1000 is reached by moving Robolectric's
    // clock 500 at a time, up to 200 steps, while real time runs on.
    for (int i = 0; i < 200 && !answer.done(); i++) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      Thread.sleep(20);
    }
    // A timed-out call rejects with musicfree_call_failed and the timeout message.
    assertEquals("rejected musicfree_call_failed 插件响应超时，请稍后重试", answer.get());
    // The late answer of the call that timed out is not the next call's result.
    TestApp.Answer next = new TestApp.Answer();
    module.callMethod("rt", "next", "[]", 10000, next);
    Thread.sleep(500);
    // Releasing frees both held requests at once, so the earlier call's "late" arrives while next
    // is still open and must not be taken as its answer.
    release.countDown();
    assertEquals("{\"ok\":true,\"data\":\"held\"}", next.get());
  }

  @Test
  public void httpSendsHeadersAndBodyKeepsCookiesAndDecodesBytesAndCharsets() throws Exception {
    load("const axios = require('axios');\n"
        + "module.exports = { platform: 'Demo', async run() {\n"
        + "  const first = await axios.post('BASE/echo', { a: 1 }, { headers: { 'X-Token': 't' } });\n"
        + "  const second = await axios.get('BASE/echo');\n"
        + "  const bytes = await axios.get('BASE/bytes', { responseType: 'arraybuffer' });\n"
        + "  const text = await axios.get('BASE/gbk');\n"
        + "  const missing = await axios.get('BASE/missing').catch(e => e.response.status);\n"
        + "  return [first.data, second.data.cookie, Array.from(bytes.data), text.data, missing];\n"
        + "} };");
    // The POST carries JSON {a:1} and X-Token but no cookie yet; the second request sends sid=s1
    // from the first answer; arraybuffer keeps byte 255; /gbk is decoded by its charset; a 404
    // rejects with the status on e.response.
    assertEquals("{\"ok\":true,\"data\":[{\"method\":\"POST\",\"query\":null,\"cookie\":null,\"token\":\"t\",\"body\":\"{\\\"a\\\":1}\"},"
        + "\"sid=s1\",[0,1,2,255],\"中文歌词\",404]}", call("run", "[]"));
  }

  @Test
  public void httpRefusesPrivateAddressesAndUnsupportedMethods() throws Exception {
    load("const axios = require('axios');\n"
        + "const fail = p => p.then(() => 'sent', e => e.message);\n"
        + "module.exports = { platform: 'Demo', run: async () => [\n"
        + "  await fail(axios.get('http://127.0.0.1:" + site.getAddress().getPort() + "/echo')),\n"
        + "  await fail(axios.get('http://192.168.1.1/')),\n"
        + "  await fail(axios.get('http://localhost/')),\n"
        + "  await fail(axios.get('BASE/away')),\n"
        + "  await fail(axios({ method: 'PROPFIND', url: 'BASE/echo' })),\n"
        + "] };");
    String refused = "不允许的请求地址：仅支持公网 http/https";
    // Loopback, a private range, localhost and a redirect to loopback all fail with the same
    // refusal; PROPFIND fails as an unsupported method.
    assertEquals("{\"ok\":true,\"data\":[\"" + refused + "\",\"" + refused + "\",\"" + refused + "\",\"" + refused + "\",\"unsupported method: PROPFIND\"]}",
        call("run", "[]"));
  }

  @Test
  public void cookiesAndStorageOutliveTheModule() throws Exception {
    String script = "const cookies = require('@react-native-cookies/cookies');\n"
        + "module.exports = { platform: 'Demo',\n"
        + "  async save() { await cookies.set('https://music.test/', { name: 'uid', value: '7', domain: '.Music.test' }); localStorage.setItem('k', 'v'); await cookies.flush(); return 'saved'; },\n"
        + "  async read() { const c = await cookies.get('https://www.music.test/'); return [c.uid.value, localStorage.getItem('k'), localStorage.getItem('none')]; } };";
    load(script);
    assertEquals("{\"ok\":true,\"data\":\"saved\"}", call("save", "[]"));
    File file = new File(app.context.getFilesDir(), "plugin_host_store.json");
    // Waits up to about 2 s for the store file to hold uid before the state is dropped.
    for (int i = 0; i < 100 && !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("uid")); i++) {
      Thread.sleep(20);
    }
    module.invalidate();
    // The new TestApp resets CookieStore's static state, so read can only get uid and k back from
    // the file.
    app = new TestApp();
    module = app.part(MusicFreeModule.class);
    load(script);
    assertEquals("{\"ok\":true,\"data\":[\"7\",\"v\",null]}", call("read", "[]"));
  }

  @Test
  public void utilitiesAndPackagesWork() throws Exception {
    // Exercises the plugin globals and packages: three zlib round trips, getRandomValues, timers,
    // a GBK TextDecoder, crypto-js, cheerio, dayjs, qs, he and big-integer.
    load("const zlib = require('zlib');\n"
        + "const CryptoJS = require('crypto-js'); const cheerio = require('cheerio'); const dayjs = require('dayjs');\n"
        + "const qs = require('qs'); const he = require('he'); const bigInt = require('big-integer');\n"
        + "module.exports = { platform: 'Demo', async run() {\n"
        + "  const data = Uint8Array.from([104, 105, 104, 105]);\n"
        + "  const trips = [zlib.inflateSync(zlib.deflateSync(data)), zlib.gunzipSync(zlib.gzipSync(data)), zlib.inflateRawSync(zlib.deflateRawSync(data))];\n"
        + "  const random = crypto.getRandomValues(new Uint8Array(16));\n"
        + "  let ticks = 0; setInterval(() => ticks++, 5);\n"
        + "  await new Promise(resolve => setTimeout(resolve, 10));\n"
        + "  const cleared = setTimeout(() => ticks = 100, 1); clearTimeout(cleared);\n"
        + "  return [trips.map(t => Array.from(t).join()), random.length, ticks > 0 && ticks < 100,\n"
        + "    new TextDecoder('gbk').decode(Uint8Array.from([214, 208])), CryptoJS.MD5('a').toString(),\n"
        + "    cheerio.load('<p class=\"t\">x</p>')('.t').text(), dayjs(0).year() >= 1969, qs.stringify({ a: [1] }),\n"
        + "    he.decode('&amp;'), bigInt('99999999999999999999').add(1).toString()];\n"
        + "} };");
    // An interval of 5 inside a 10 wait gives ticks above 0; the cleared timeout keeps it below
    // 100.
    assertEquals("{\"ok\":true,\"data\":[[\"104,105,104,105\",\"104,105,104,105\",\"104,105,104,105\"],16,true,"
        + "\"中\",\"0cc175b9c0f1b6a831c399e269772661\",\"x\",true,\"a%5B0%5D=1\",\"&\",\"100000000000000000000\"]}",
        call("run", "[]"));
  }

  @Test
  public void pluginsReadTheUserVariables() throws Exception {
    load("module.exports = { platform: 'Demo', vars: () => env.getUserVariables() };");
    // Without setUserVars the plugin sees an empty object.
    assertEquals("{\"ok\":true,\"data\":{}}", call("vars", "[]"));
    TestApp.Answer set = new TestApp.Answer();
    module.setUserVars("rt", "{\"cookie\":\"c1\"}", set);
    // setUserVars resolves with null; the plugin then reads the map it was given.
    assertEquals(null, set.get());
    assertEquals("{\"ok\":true,\"data\":{\"cookie\":\"c1\"}}", call("vars", "[]"));
  }

  @Test
  public void logsReachJsOnlyWhileAListenerIsAdded() throws Exception {
    load("module.exports = { platform: 'Demo', log: () => { console.warn('hello', 1); return 'ok'; } };");
    // Only the call between addListener and removeListeners(1) sends an event: plugin-action with
    // runtimeId, action log, level warn and the arguments joined by a space.
    module.addListener("plugin-action");
    call("log", "[]");
    module.removeListeners(1);
    call("log", "[]");
    assertEquals("[[plugin-action, {\"runtimeId\":\"rt\",\"action\":\"log\",\"level\":\"warn\",\"log\":\"hello 1\"}]]", app.events.toString());
  }

  @Test
  public void destroyedRuntimesRejectLaterCalls() throws Exception {
    load("module.exports = { platform: 'Demo', ping: () => 'pong' };");
    // destroyRuntime and destroyAll both leave later calls on "rt" rejected with
    // musicfree_no_runtime, the second after a fresh load.
    module.destroyRuntime("rt");
    assertEquals("rejected musicfree_no_runtime 插件运行环境已失效，请重新加载", call("ping", "[]"));
    load("module.exports = { platform: 'Demo', ping: () => 'pong' };");
    module.destroyAll();
    assertEquals("rejected musicfree_no_runtime 插件运行环境已失效，请重新加载", call("ping", "[]"));
  }

  @Test
  public void decodeScriptHandsTheValueToTheDecoder() {
    // A plain string comes back unchanged.
    assertEquals("plain", module.decodeScript("plain"));
  }
}
