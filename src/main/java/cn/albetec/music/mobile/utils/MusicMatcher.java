package cn.albetec.music.mobile.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts 8 kHz mono 16-bit PCM to the recognition service that the system property recognition.url
 * names, and returns its answer. A service slower than recognition.timeout ms (default 10000)
 * surfaces as a SocketTimeoutException.
 */
public class MusicMatcher {
  private static final MediaType PCM = MediaType.parse("audio/L16; rate=8000; channels=1");
  /** Calls share its connection pool and threads. */
  private static final OkHttpClient CLIENT = new OkHttpClient();

  private volatile Call call;
  private volatile boolean cancelled;

  public String recognize(byte[] pcm) throws IOException {
    String url = System.getProperty("recognition.url");
    if (url == null || url.isEmpty()) {
      throw new IOException("recognition.url is not set");
    }
    long timeout = Long.getLong("recognition.timeout", 10000);
    OkHttpClient client = CLIENT.newBuilder()
        .connectTimeout(timeout, TimeUnit.MILLISECONDS)
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .build();
    Call current = client.newCall(new Request.Builder().url(url).post(RequestBody.create(pcm, PCM)).build());
    call = current;
    // A cancel that came before the call was published still stops it.
    if (cancelled) {
      current.cancel();
    }
    try (Response response = current.execute()) {
      if (!response.isSuccessful()) {
        throw new IOException("Recognition service answered " + response.code());
      }
      return response.body().string();
    } finally {
      call = null;
    }
  }

  public void cancel() {
    cancelled = true;
    Call current = call;
    if (current != null) {
      current.cancel();
    }
  }
}
