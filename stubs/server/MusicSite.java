// Stand-in for the music sites that plugins call: a small catalogue site, JDK only, on 127.0.0.1.
// Run: java stubs/server/MusicSite.java PORT CATALOGUE (a text file, one song a line: id, title
// and artist separated by tabs). GET /search?q=WORDS answers a JSON array of the songs whose title
// or artist holds the words.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public class MusicSite {
  public static void main(String[] args) throws Exception {
    List<String> songs = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/search", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      String words = "";
      for (String pair : query == null ? new String[0] : query.split("&")) {
        if (pair.startsWith("q=")) {
          words = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        }
      }
      StringBuilder json = new StringBuilder("[");
      for (String song : songs) {
        String[] fields = song.split("\t");
        if (fields.length < 3 || !(fields[1] + " " + fields[2]).toLowerCase(Locale.ROOT).contains(words)) {
          continue;
        }
        json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(quote(fields[0]))
            .append(",\"title\":").append(quote(fields[1])).append(",\"artist\":").append(quote(fields[2])).append('}');
      }
      byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("music site on 127.0.0.1:" + args[0]);
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
