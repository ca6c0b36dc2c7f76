// Stand-in for the music recognition service, JDK only, on 127.0.0.1.
// Run: java stubs/server/RecognitionServer.java PORT FOLDER. The folder holds the reference
// recordings (16-bit PCM WAV, 8 kHz mono; the title is the file's name without .wav). Each POST of
// 8 kHz mono 16-bit little-endian PCM is answered {"title":…,"score":…}: the reference whose
// fingerprint (the strongest of eight frequency bands in each 32 ms frame) agrees best with the
// query's at some offset, or a null title when none agrees on at least half of the frames.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class RecognitionServer {
  private static final int FRAME = 256;
  private static final int[] BAND_EDGES_HZ = {100, 250, 400, 600, 850, 1150, 1500, 2000, 3000};
  private static final double MIN_SCORE = 0.5;

  public static void main(String[] args) throws Exception {
    Map<String, int[]> references = new LinkedHashMap<>();
    File[] files = new File(args[1]).listFiles((dir, name) -> name.endsWith(".wav"));
    for (File file : files == null ? new File[0] : files) {
      references.put(file.getName().substring(0, file.getName().length() - 4), fingerprint(readWav(file)));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (!exchange.getRequestMethod().equals("POST")) {
        answer(exchange, 405, "{\"error\":\"POST 8 kHz mono 16-bit PCM\"}");
      } else if (body.length == 0 || body.length % 2 != 0) {
        answer(exchange, 400, "{\"error\":\"the body must be 16-bit PCM samples\"}");
      } else {
        short[] query = new short[body.length / 2];
        ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(query);
        int[] print = fingerprint(query);
        String title = null;
        double best = 0;
        for (Map.Entry<String, int[]> reference : references.entrySet()) {
          double score = score(print, reference.getValue());
          if (score > best) {
            best = score;
            title = reference.getKey();
          }
        }
        String name = best >= MIN_SCORE ? "\"" + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : "null";
        answer(exchange, 200, String.format(Locale.ROOT, "{\"title\":%s,\"score\":%.3f}", name, best));
      }
    });
    server.start();
    System.out.println("recognition service on 127.0.0.1:" + args[0] + " with " + references.keySet());
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Per frame, the index of the band with the most energy, or -1 for a silent frame. */
  static int[] fingerprint(short[] pcm) {
    int[] print = new int[pcm.length / FRAME];
    for (int frame = 0; frame < print.length; frame++) {
      double[] energy = new double[BAND_EDGES_HZ.length - 1];
      double total = 0;
      for (int band = 0; band < energy.length; band++) {
        for (int bin = BAND_EDGES_HZ[band] * FRAME / 8000; bin < BAND_EDGES_HZ[band + 1] * FRAME / 8000; bin++) {
          double re = 0;
          double im = 0;
          for (int n = 0; n < FRAME; n++) {
            double angle = 2 * Math.PI * bin * n / FRAME;
            re += pcm[frame * FRAME + n] * Math.cos(angle);
            im -= pcm[frame * FRAME + n] * Math.sin(angle);
          }
          energy[band] += re * re + im * im;
        }
        total += energy[band];
      }
      int strongest = -1;
      for (int band = 0; band < energy.length && total > 1e6 * FRAME; band++) {
        if (strongest < 0 || energy[band] > energy[strongest]) {
          strongest = band;
        }
      }
      print[frame] = strongest;
    }
    return print;
  }

  /** The best share of the query's frames that agree with the reference's, over every offset. */
  static double score(int[] query, int[] reference) {
    if (query.length == 0) {
      return 0;
    }
    int best = 0;
    for (int offset = -query.length + 1; offset < reference.length; offset++) {
      int matches = 0;
      for (int i = Math.max(0, -offset); i < query.length && offset + i < reference.length; i++) {
        if (query[i] >= 0 && query[i] == reference[offset + i]) {
          matches++;
        }
      }
      best = Math.max(best, matches);
    }
    return best / (double) query.length;
  }

  private static short[] readWav(File file) throws IOException {
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4) + (wav.getInt(at + 4) & 1)) {
      String chunk = new String(wav.array(), at, 4, StandardCharsets.US_ASCII);
      if (chunk.equals("fmt ") && (wav.getShort(at + 10) != 1 || wav.getInt(at + 12) != 8000 || wav.getShort(at + 22) != 16)) {
        throw new IOException(file + ": not 16-bit PCM at 8 kHz mono");
      }
      if (chunk.equals("data")) {
        short[] samples = new short[Math.min(wav.getInt(at + 4), wav.limit() - at - 8) / 2];
        wav.position(at + 8);
        wav.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
      }
    }
    throw new IOException(file + ": no PCM data");
  }
}
