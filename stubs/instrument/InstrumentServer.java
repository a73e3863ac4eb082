// Stand-in for the instrument's HTTP API (a device): POST /api/ambientlight (JSON r, g, b,
// brightness), /api/upload/image (multipart image_type + file) and /api/upload/audio (multipart
// audio_id + file). Each accepted request is stored under the store folder (uploaded files in
// files/, one JSON line per request in received.jsonl) and answered {"success":true}; a bad
// request gets a 4xx with {"success":false,"message":...}. Run: java InstrumentServer.java PORT STORE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstrumentServer {
  private static Path store;

  public static void main(String[] args) throws IOException {
    store = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 16);
    server.createContext("/", InstrumentServer::handle);
    server.start();
  }

  private static final class BadRequest extends Exception {
    final int status;

    BadRequest(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String path = exchange.getRequestURI().getPath();
      String answer;
      int status = 200;
      try {
        if (!"POST".equals(exchange.getRequestMethod())) throw new BadRequest(405, "POST only");
        String record;
        switch (path) {
          case "/api/ambientlight": record = ambientLight(body); break;
          case "/api/upload/image": record = upload(exchange, body, "image_type"); break;
          case "/api/upload/audio": record = upload(exchange, body, "audio_id"); break;
          default: throw new BadRequest(404, "no such api " + path);
        }
        Files.createDirectories(store);
        Files.writeString(store.resolve("received.jsonl"), "{\"path\":" + quote(path) + "," + record + "}\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer = "{\"success\":true}";
      } catch (BadRequest e) {
        status = e.status;
        answer = "{\"success\":false,\"message\":" + quote(e.getMessage()) + "}";
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
    }
  }

  private static String ambientLight(byte[] body) throws BadRequest {
    String json = new String(body, StandardCharsets.UTF_8);
    StringBuilder record = new StringBuilder();
    for (String key : new String[] {"r", "g", "b", "brightness"}) {
      Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
      if (!m.find()) throw new BadRequest(400, "missing " + key);
      record.append(record.length() == 0 ? "" : ",").append(quote(key)).append(':').append(m.group(1));
    }
    return record.toString();
  }

  /** Parses a multipart form: the named text field and one file part, which is stored. */
  private static String upload(HttpExchange exchange, byte[] body, String field) throws BadRequest, IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
    if (!type.startsWith("multipart/form-data") || !b.find()) throw new BadRequest(400, "multipart/form-data expected");
    byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    Map<String, String> fields = new LinkedHashMap<>();
    String fileName = null;
    byte[] file = null;
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int headersStart = start + delimiter.length + 2;
      int next = indexOf(body, delimiter, headersStart);
      if (next < 0) break;
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
      if (headersEnd < 0 || headersEnd > next) throw new BadRequest(400, "malformed part");
      String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
      Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      if (filename.find()) {
        fileName = filename.group(1);
        file = content;
      } else if (name.find()) {
        fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
      }
      start = next;
    }
    String value = fields.get(field);
    if (value == null || value.isBlank()) throw new BadRequest(400, "missing " + field);
    if (file == null || file.length == 0) throw new BadRequest(400, "missing file");
    Path stored = store.resolve("files").resolve(System.nanoTime() + "-" + Path.of(fileName).getFileName());
    Files.createDirectories(stored.getParent());
    Files.write(stored, file);
    return quote(field) + ":" + quote(value) + ",\"fileName\":" + quote(fileName) + ",\"size\":" + file.length
        + ",\"stored\":" + quote(stored.toString());
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
      return i;
    }
    return -1;
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
