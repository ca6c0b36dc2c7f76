/*
 * Tests MusicRecognitionModule's three promise-based tasks under Robolectric: recording from a
 * shadowed microphone, decoding a file returned by the document picker, and posting base64 PCM to
 * a recognition service whose URL and timeout are read from system properties. Inputs are
 * synthesised sine tones. Results are checked by duration, RMS and zero crossings of the returned
 * 8 kHz PCM, which hold whatever rate or channel count went in. The tests also cover refusal while
 * busy, cancel, host pause and destroy, and that a settled task lets the next one start at once.
 */
package cn.albetec.music.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;

import cn.albetec.music.mobile.TestApp;

import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicRecognitionModuleTest {
  private static final String CANCELLED = "rejected recognition_cancelled Unable to record audio";
  private final TestApp app = new TestApp();
  private final MusicRecognitionModule module = app.part(MusicRecognitionModule.class);

  @After
  public void stop() {
    // Stops any task a test left running. Clearing the properties keeps one test's service URL or
    // timeout from reaching the next.
    module.invalidate();
    System.clearProperty("recognition.url");
    System.clearProperty("recognition.timeout");
  }

  /** Interleaved 16-bit samples of a tone, each channel at its own amplitude. */
  private static ByteBuffer tone(int rate, double seconds, double hz, double... amplitudes) {
    // For example, 44100 Hz over 11 s gives 485100 frames, and the buffer holds two bytes per
    // channel per frame.
    int frames = (int) (rate * seconds);
    ByteBuffer samples = ByteBuffer.allocate(frames * amplitudes.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int n = 0; n < frames; n++) {
      for (double amplitude : amplitudes) {
        // Every channel carries the same sine scaled by its own amplitude. The picked-file test
        // expects channels of 0.6 and 0.2 to come out as 0.4 once mixed to mono.
        samples.putShort((short) (amplitude * 32767 * Math.sin(2 * Math.PI * hz * n / rate)));
      }
    }
    // The position is left at the end, so callers use array() or rewind rather than the remaining
    // bytes.
    return samples;
  }

  private void microphone(ByteBuffer sound) {
    // Without this grant, record rejects with recognition_permission, as the first test checks
    // before calling this.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    short[] samples = new short[sound.capacity() / 2];
    // tone leaves the position at the end, so it must be rewound first. asShortBuffer keeps the
    // little-endian order.
    sound.rewind();
    sound.asShortBuffer().get(samples);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private int at;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // Hands out samples until the array is used up, then returns 0 on every read. The busy and
        // pause tests pass an empty buffer to leave a recording running.
        int count = Math.min(size, samples.length - at);
        System.arraycopy(samples, at, data, offset, count);
        at += count;
        return count;
      }
    });
  }

  /** Answers the document picker with that PCM as a file's audio, or backs out for null. */
  private void pick(ByteBuffer pcm, int rate, int channels) {
    // The module must already have launched the picker for a result. Its request code routes the
    // answer back to the module's activity listener.
    int request = shadowOf(app.activity).getNextStartedActivityForResult().requestCode;
    if (pcm == null) {
      app.context.onActivityResult(app.activity, request, Activity.RESULT_CANCELED, null);
      return;
    }
    // Rate and length go into the URI, so each call registers its track under its own address.
    Uri uri = Uri.parse("content://picked/" + rate + "/" + pcm.capacity());
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app.context, uri), MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm.array());
    // This audio/raw decoder copies input to output unchanged, so the module decodes exactly the
    // PCM given.
    ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    app.context.onActivityResult(app.activity, request, Activity.RESULT_OK, new Intent().setData(uri));
  }

  /** Checks duration and RMS, and that the PCM is the 8 kHz rendering of a tone of that frequency. */
  private static void assertTone(Object result, double hz, double amplitude) {
    Map<String, Object> map = ((WritableMap) result).toHashMap();
    assertEquals(10.0, map.get("duration"));
    // A sine's RMS is its amplitude over the square root of 2, so 0.5 gives about 0.354.
    assertEquals(amplitude / Math.sqrt(2), (double) map.get("rms"), 0.01);
    ByteBuffer pcm = ByteBuffer.wrap(Base64.decode((String) map.get("pcm"), Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN);
    // Ten seconds at 8000 Hz is 80000 16-bit samples.
    assertEquals(80000, pcm.capacity() / 2);
    int crossings = 0;
    for (int i = 1; i < 80000; i++) {
      // Counts sign changes between neighbouring samples. A tone of f Hz crosses zero 2f times a
      // second.
      crossings += (pcm.getShort(i * 2 - 2) < 0) != (pcm.getShort(i * 2) < 0) ? 1 : 0;
    }
    // For example, 500 Hz over 10 s gives 10000 crossings, with 4 of slack at the edges.
    assertEquals(2 * hz * 10, crossings, 4);
  }

  @Test
  public void recordNeedsThePermissionAndRendersTheMicrophoneAt8kHz() throws Exception {
    TestApp.Answer denied = new TestApp.Answer();
    module.record(denied);
    assertEquals("rejected recognition_permission Microphone permission is required", denied.get());
    // This is 11 s of mono at 44.1 kHz, so the result shows both the cut to 10 s and the
    // conversion to 8 kHz.
    microphone(tone(44100, 11, 500, 0.5));
    TestApp.Answer recorded = new TestApp.Answer();
    module.record(recorded);
    assertTone(recorded.get(), 500, 0.5);
  }

  @Test
  public void recordWhileRecordingIsBusyAndCancelStopsIt() throws Exception {
    // An empty source keeps the first recording from finishing, so the second call finds it still
    // running.
    microphone(ByteBuffer.allocate(0));
    TestApp.Answer first = new TestApp.Answer();
    module.record(first);
    TestApp.Answer second = new TestApp.Answer();
    module.record(second);
    assertEquals("rejected recognition_busy Recognition is busy", second.get());
    module.cancel();
    assertEquals(CANCELLED, first.get());
  }

  @Test
  public void pickedFileGivesItsFirstTenSecondsAsMonoAt8kHzThoughTheHostPaused() throws Exception {
    TestApp.Answer picked = new TestApp.Answer();
    module.pickFile(picked);
    // Pausing the host between launching the picker and receiving its result must not cancel the
    // pick, unlike a recording.
    app.context.onHostPause();
    // This is 12 s of stereo at 48 kHz with channels at 0.6 and 0.2. It is expected back as 10 s
    // of mono at amplitude 0.4.
    pick(tone(48000, 12, 400, 0.6, 0.2), 48000, 2);
    assertTone(picked.get(), 400, 0.4);
    TestApp.Answer shorter = new TestApp.Answer();
    module.pickFile(shorter);
    pick(tone(48000, 5, 400, 0.6, 0.2), 48000, 2);
    // A 5 s file keeps its own length and is not padded to 10 s.
    assertEquals(5.0, ((WritableMap) shorter.get()).toHashMap().get("duration"));
  }

  @Test
  public void pickedShortFileIsAnErrorAndBackingOutGivesNull() throws Exception {
    TestApp.Answer next = new TestApp.Answer();
    TestApp.Answer tooShort = new TestApp.Answer() {
      @Override
      public void reject(String code, String message) {
        // The next task starts as soon as this one settles: it is not refused as busy.
        module.match("AAAA", next);
        super.reject(code, message);
      }
    };
    module.pickFile(tooShort);
    // Two seconds of audio are expected to be refused as recognition_file_error.
    pick(tone(8000, 2, 400, 0.5), 8000, 1);
    assertEquals("rejected recognition_file_error Unable to decode this audio", tooShort.get());
    // The match started inside the rejection runs with no recognition.url set by this test, and it
    // is expected to fail as a service error.
    assertEquals("rejected recognition_service_error Unable to match audio", next.get());
    TestApp.Answer backedOut = new TestApp.Answer();
    module.pickFile(backedOut);
    // RESULT_CANCELED resolves the pick with null instead of rejecting it.
    pick(null, 0, 0);
    assertEquals(null, backedOut.get());
  }

  @Test
  public void pauseCancelsARecordAndDestroyResolvesAPendingPickWithNull() throws Exception {
    microphone(ByteBuffer.allocate(0));
    TestApp.Answer recording = new TestApp.Answer();
    module.record(recording);
    app.context.onHostPause();
    assertEquals(CANCELLED, recording.get());
    TestApp.Answer picking = new TestApp.Answer();
    module.pickFile(picking);
    // Destroying the host resolves an unanswered pick with null rather than leaving its promise
    // open.
    app.context.onHostDestroy();
    assertEquals(null, picking.get());
  }

  private static String match(MusicRecognitionModule module, ByteBuffer pcm) throws Exception {
    TestApp.Answer answer = new TestApp.Answer();
    module.match(Base64.encodeToString(pcm.array(), Base64.NO_WRAP), answer);
    return (String) answer.get();
  }

  @Test
  public void matchNamesTheReferenceThatTheRecognitionServiceFinds() throws Exception {
    File references = Files.createTempDirectory("references").toFile();
    for (String title : new String[]{"Low", "High"}) {
      // A 44-byte WAV header, then 8 s of 16-bit mono at 8 kHz, for 44 + 128000 bytes. The header
      // fields are PCM format 1, 1 channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits.
      ByteBuffer wav = ByteBuffer.allocate(44 + 8000 * 2 * 8).order(ByteOrder.LITTLE_ENDIAN);
      wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
          .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(wav.capacity() - 44);
      for (int note = 0; note < 8; note++) {
        // Each reference plays eight one-second notes cycling through 1, 2 and 3 times a base: 200
        // Hz for Low and 1000 Hz for High.
        wav.put(tone(8000, 1, (title.equals("Low") ? 200 : 1000) * (1 + note % 3), 0.5).array());
      }
      Files.write(new File(references, title + ".wav").toPath(), wav.array());
    }
    int port;
    // Asks the system for a free port, then closes the socket so the service can bind to that
    // port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Runs the server source file in its own JVM, passing the port and the folder of references.
    Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/RecognitionServer.java",
        String.valueOf(port), references.getPath()).redirectErrorStream(true).start();
    try {
      // Blocks until the service prints its first line, which is taken as the sign that it is
      // ready.
      assertTrue(new BufferedReader(new InputStreamReader(service.getInputStream())).readLine().startsWith("recognition service"));
      System.setProperty("recognition.url", "http://127.0.0.1:" + port + "/");
      ByteBuffer query = ByteBuffer.allocate(8000 * 2 * 3).order(ByteOrder.LITTLE_ENDIAN);
      // The query notes of 2000, 3000 and 1000 Hz all occur in High, and none of them occurs in
      // Low.
      query.put(tone(8000, 1, 2000, 0.3).array()).put(tone(8000, 1, 3000, 0.3).array()).put(tone(8000, 1, 1000, 0.3).array());
      assertTrue(match(module, query).startsWith("{\"title\":\"High\""));
    } finally {
      // The finally block ends the child process even when an assertion fails.
      service.destroy();
    }
  }

  @Test
  public void matchReportsFailingAndSlowServicesAndCancelStopsTheCall() throws Exception {
    HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path answers 500 with no body. /slow first sleeps 1.5 s.
    service.createContext("/", exchange -> {
      if (exchange.getRequestURI().getPath().equals("/slow")) {
        try {
          Thread.sleep(1500);
        } catch (InterruptedException ignored) {
        }
      }
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    // A pool lets the sleeping /slow request and later requests be served at the same time.
    service.setExecutor(Executors.newCachedThreadPool());
    service.start();
    String base = "http://127.0.0.1:" + service.getAddress().getPort();
    ByteBuffer pcm = tone(8000, 3, 400, 0.5);
    String encoded = Base64.encodeToString(pcm.array(), Base64.NO_WRAP);
    System.setProperty("recognition.url", base + "/fail");
    System.setProperty("recognition.timeout", "300");
    TestApp.Answer slow = new TestApp.Answer();
    TestApp.Answer failing = new TestApp.Answer() {
      @Override
      public void reject(String code, String message) {
        // The next match starts as soon as this one settles: it is not refused as busy.
        System.setProperty("recognition.url", base + "/slow");
        module.match(encoded, slow);
        super.reject(code, message);
      }
    };
    module.match(encoded, failing);
    assertEquals("rejected recognition_service_error Unable to match audio", failing.get());
    // /slow sleeps longer than the 300 timeout set above, so this match is rejected as
    // recognition_timeout rather than as a service error.
    assertEquals("rejected recognition_timeout Unable to match audio", slow.get());
    // The timeout is raised so that only cancel, not the timeout, can end the next call.
    System.setProperty("recognition.timeout", "5000");
    TestApp.Answer cancelled = new TestApp.Answer();
    long start = System.currentTimeMillis();
    module.match(encoded, cancelled);
    // Gives the request time to reach the sleeping handler before cancelling.
    Thread.sleep(200);
    module.cancel();
    assertEquals("rejected recognition_cancelled Unable to match audio", cancelled.get());
    // Settling within 1 s, before the handler's 1.5 s sleep ends, shows that cancel ends the call
    // without waiting for the response.
    assertTrue(System.currentTimeMillis() - start < 1000);
    service.stop(0);
  }
}
