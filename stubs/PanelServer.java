/*
 * Stand-in for the ONLINE WIFI panel server, which is not part of this project. It answers the
 * calls the app makes, from a small data file that it reads again on every request, and listens on
 * 127.0.0.1 only. Run it with: java stubs/PanelServer.java <port> <data file>
 *
 *   GET /login?account=NAME            starts a session: a "session" cookie, then /dashboard
 *   GET /api/panel-app/hello           the panel, the session's account, the newest event id, the app
 *   GET /api/notifications/v1190/feed  ?limit=N&after_id=ID: the events after ID, oldest first
 *   any other path                     a plain page naming the path
 *
 * The data file holds one entry a line: name=<panel name>, app=<code>|<name> and any number of
 * event=<id>|<title>|<body>|<url>. Adding an event line is how a new panel event happens.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PanelServer {
  /** Live sessions: cookie value to account. */
  static final Map<String, String> sessions = new ConcurrentHashMap<>();
  static Path data;

  public static void main(String[] args) throws Exception {
    data = Path.of(args[1]);
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", PanelServer::answer);
    server.start();
    System.out.println("panel stand-in on http://127.0.0.1:" + args[0]);
  }

  static void answer(HttpExchange exchange) throws java.io.IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    List<String[]> events = new ArrayList<>();
    Map<String, String> panel = new HashMap<>();
    for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
      int eq = line.indexOf('=');
      if (line.startsWith("#") || eq < 0) continue;
      String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
      if (key.equals("event")) events.add(value.split("\\|", 4));
      else panel.put(key, value);
    }
    events.sort((a, b) -> Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0])));
    String account = sessions.get(cookie(exchange, "session"));

    if (path.equals("/login") && query.containsKey("account")) {
      String session = UUID.randomUUID().toString();
      sessions.put(session, query.get("account"));
      exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
      exchange.getResponseHeaders().add("Location", "/dashboard");
      send(exchange, 302, "text/plain", "");
    } else if (path.equals("/api/panel-app/hello")) {
      String newest = events.isEmpty() ? "0" : events.get(events.size() - 1)[0];
      String[] app = panel.getOrDefault("app", "0|").split("\\|", 2);
      send(exchange, 200, "application/json", "{\"product\":\"ONLINE WIFI\",\"name\":" + quote(panel.get("name"))
          + ",\"logged_in\":" + (account != null) + ",\"account\":" + quote(account)
          + ",\"last_event_id\":" + newest
          + ",\"app\":{\"code\":" + Integer.parseInt(app[0]) + ",\"name\":" + quote(app[1]) + "}}");
    } else if (path.equals("/api/notifications/v1190/feed")) {
      long after = Long.parseLong(query.getOrDefault("after_id", "0"));
      int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
      StringBuilder out = new StringBuilder();
      for (String[] e : events) {
        if (Long.parseLong(e[0]) <= after || limit-- <= 0) continue;
        out.append(out.length() == 0 ? "" : ",").append("{\"event_id\":").append(e[0])
            .append(",\"title\":").append(quote(e[1])).append(",\"body\":").append(quote(e[2]))
            .append(",\"url\":").append(quote(e[3])).append('}');
      }
      send(exchange, 200, "application/json", "{\"events\":[" + out + "]}");
    } else {
      String name = path.replace("&", "&amp;").replace("<", "&lt;");
      send(exchange, 200, "text/html; charset=utf-8",
          "<!doctype html><meta charset=utf-8><title>" + name + "</title><h1>" + name + "</h1>");
    }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null) return out;
    for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return out;
  }

  static String cookie(HttpExchange exchange, String name) {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String part : header.split(";")) {
        String[] kv = part.trim().split("=", 2);
        if (kv.length == 2 && kv[0].equals(name)) return kv[1];
      }
    return "";
  }

  static String quote(String text) {
    if (text == null) return "\"\"";
    StringBuilder out = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 32) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
