// Stand-in for the sermon back end (a server that cannot be had here): a small local HTTP server
// that answers the app's three calls from its own data file and keeps the contact messages it gets.
//   GET  /api/settings          {"data": {"en": Sermon, "fr": Sermon, ...}}
//   GET  /api/old-sermon/{lang} {"data": [OldSermon, ...]} of that language
//   POST /api/contact           form fields name, email, subject, message; 422 without name or message
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SermonBackend {
    public static final String DATA_FILE = "stubs/sermon-backend.json";

    /** The contact messages received, each as its form fields. */
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

    private final JsonObject data;
    private final HttpServer server;

    public SermonBackend(String dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/settings", exchange -> answer(exchange, 200, wrap(data.get("settings"))));
        server.createContext("/api/old-sermon/", exchange -> {
            String lang = exchange.getRequestURI().getPath().substring("/api/old-sermon/".length());
            JsonElement sermons = data.getAsJsonObject("old_sermons").get(lang);
            answer(exchange, 200, wrap(sermons == null ? new JsonArray() : sermons));
        });
        server.createContext("/api/contact", this::contact);
        server.start();
    }

    /** The base URL of this server, to put in place of the app's own host. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void contact(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, message("POST only"));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (form.getOrDefault("name", "").trim().isEmpty() || form.getOrDefault("message", "").trim().isEmpty()) {
            answer(exchange, 422, message("name and message are required"));
            return;
        }
        messages.add(form);
        answer(exchange, 200, message("received"));
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
