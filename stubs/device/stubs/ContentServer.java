// Stand-in for the game's content server (a Parse server, not rebuilt): a small HTTP server on
// 127.0.0.1:1337 answering the Parse REST calls that the Parse SDK makes for AndroidContentLoader,
// a class query with a "where" of plain equalities evaluated on the objects it stores, and the
// downloads of their files. It holds the seed set in stubs/content and what a test adds or changes;
// server.example reaches it through the hosts file stubs/hosts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {

    private static final String ROOT = "/artist/";
    private static final Path SEED = Paths.get("stubs", "content");
    private static ContentServer instance;

    /** Stored objects of each class by objectId. */
    private final Map<String, Map<String, JSONObject>> classes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private ContentServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 1337), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    /** The server, started on first use, holding the seed set alone. */
    public static synchronized ContentServer seeded() {
        try {
            if (instance == null) {
                instance = new ContentServer();
            }
            instance.classes.clear();
            instance.files.clear();
            JSONArray items = new JSONArray(new String(Files.readAllBytes(SEED.resolve("items.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                instance.put("ColoringItem", items.getJSONObject(i));
            }
            try (DirectoryStream<Path> seedFiles = Files.newDirectoryStream(SEED.resolve("files"))) {
                for (Path file : seedFiles) {
                    instance.files.put(file.getFileName().toString(), Files.readAllBytes(file));
                }
            }
            return instance;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String className, JSONObject object) throws JSONException {
        classes.computeIfAbsent(className, name -> new ConcurrentHashMap<>()).put(object.getString("objectId"), object);
    }

    public JSONObject get(String className, String objectId) {
        return classes.get(className).get(objectId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(ROOT.length());
            if (path.startsWith("files/") && files.containsKey(path.substring(6))) {
                answer(exchange, 200, "image/png", files.get(path.substring(6)));
            } else if (path.startsWith("classes/")) {
                // The query must come in the body. A GET with the query in the URL, which a Parse
                // server takes, gets 400 here.
                JSONObject query = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The SDK sends the query as a POST with "_method": "GET" and the "where" as a JSON string.
                JSONObject where = query.has("where") ? new JSONObject(query.getString("where")) : null;
                JSONArray results = new JSONArray();
                // Every match comes back, in no set order; a Parse server returns 100 at most
                // unless a limit is given.
                for (JSONObject object : classes.getOrDefault(path.substring(8), Map.of()).values()) {
                    if (matches(object, where)) {
                        results.put(withFileUrls(object, exchange));
                    }
                }
                answer(exchange, 200, "application/json", new JSONObject().put("results", results).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "application/json", "{\"code\":101,\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            answer(exchange, 400, "application/json", "{\"code\":107,\"error\":\"invalid json\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean matches(JSONObject object, JSONObject where) throws JSONException {
        if (where == null) {
            return true;
        }
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!where.get(key).equals(object.opt(key))) {
                return false;
            }
        }
        return true;
    }

    /** Parse hands files out as {"__type": "File", "name", "url"}; the url points back here. */
    private static JSONObject withFileUrls(JSONObject object, HttpExchange exchange) throws JSONException {
        JSONObject answer = new JSONObject(object.toString());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + ROOT + "files/";
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            JSONObject value = answer.optJSONObject(keys.next());
            if (value != null && "File".equals(value.optString("__type"))) {
                value.put("url", base + value.getString("name"));
            }
        }
        return answer;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
