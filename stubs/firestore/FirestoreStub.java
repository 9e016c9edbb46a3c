// Stand-in for the Firestore REST API that the leaderboard uses, on this machine: a plain JDK HTTP
// server that keeps documents in memory. It serves the two calls the app makes, written from what
// UpdateScoreTask and FetchScoresTask send and read:
//   PATCH .../documents/{collection}/{id}?key=K[&updateMask.fieldPaths=F...]  create or update
//   POST  .../documents:runQuery?key=K                    structuredQuery: from, orderBy, limit
// A wrong key or a bad body answers 400, a wrong project 404. JSON is read and written with org.json,
// as the app does. To run it alone, with org.json from the compile classpath, see the README
// (defaults 8765 brick-breaker local-key, the app's settings in res/values/strings.xml).
package firestore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirestoreStub {
    private final String project;
    private final String key;
    private final HttpServer server;
    // collection -> document id -> fields, each field a typed Firestore value such as {"integerValue": "7"}
    private final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    public FirestoreStub(int port, String project, String key) throws IOException {
        this.project = project;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/projects/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new FirestoreStub(port, args.length > 1 ? args[1] : "brick-breaker", args.length > 2 ? args[2] : "local-key").start();
        System.out.println("Firestore stand-in on http://127.0.0.1:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // The fields of a stored document, or null.
    public synchronized Map<String, Object> document(String collection, String id) {
        return collections.getOrDefault(collection, Map.of()).get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            String prefix = "/v1/projects/" + project + "/databases/(default)/documents";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!key.equals(first(query, "key"))) {
                status = 400;
                answer = error(400, "API key not valid.");
            } else if (!path.startsWith(prefix)) {
                status = 404;
                answer = error(404, "Project not found.");
            } else if (path.equals(prefix + ":runQuery") && exchange.getRequestMethod().equals("POST")) {
                status = 200;
                answer = new JSONArray(runQuery(path.substring(0, path.length() - ":runQuery".length()),
                        new JSONObject(body).getJSONObject("structuredQuery"))).toString();
            } else if (path.matches(java.util.regex.Pattern.quote(prefix) + "/[^/]+/[^/]+") && exchange.getRequestMethod().equals("PATCH")) {
                String[] parts = path.substring(prefix.length() + 1).split("/");
                JSONObject fields = new JSONObject(body).optJSONObject("fields");
                status = 200;
                answer = new JSONObject(patch(path, parts[0], parts[1], fields == null ? new JSONObject() : fields,
                        query.get("updateMask.fieldPaths"))).toString();
            } else {
                status = 404;
                answer = error(404, "No such call.");
            }
        } catch (RuntimeException | JSONException e) {
            status = 400;
            answer = error(400, "Invalid request: " + e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // With a mask only the named fields change, and a named field missing from the body is removed.
    // Without one, the body's fields replace the stored ones.
    private synchronized Map<String, Object> patch(String name, String collection, String id, JSONObject fields,
            List<String> mask) throws JSONException {
        Map<String, Object> stored = collections.computeIfAbsent(collection, c -> new LinkedHashMap<>())
                .computeIfAbsent(id, d -> new LinkedHashMap<>());
        if (mask == null) {
            stored.clear();
            mask = new ArrayList<>();
            fields.keys().forEachRemaining(mask::add);
        }
        // Field paths are taken as top-level names; Firestore reads dots as nested paths.
        for (String field : mask) {
            if (fields.has(field)) stored.put(field, map(fields.getJSONObject(field)));
            else stored.remove(field);
        }
        return document(name, stored);
    }

    private synchronized List<Object> runQuery(String documents, JSONObject structured) throws JSONException {
        // Only from, orderBy and limit are read; where, offset and cursors are ignored, though
        // Firestore applies them.
        String collection = structured.getJSONArray("from").getJSONObject(0).getString("collectionId");
        List<Map.Entry<String, Map<String, Object>>> found =
                new ArrayList<>(collections.getOrDefault(collection, Map.of()).entrySet());
        JSONArray orderBy = structured.optJSONArray("orderBy");
        if (orderBy != null) {
            for (int i = orderBy.length() - 1; i >= 0; i--) {
                JSONObject order = orderBy.getJSONObject(i);
                String field = order.getJSONObject("field").getString("fieldPath");
                // Documents without the ordering field are left out, as Firestore does.
                found.removeIf(doc -> !doc.getValue().containsKey(field));
                Comparator<Map.Entry<String, Map<String, Object>>> by =
                        (a, b) -> compare(a.getValue().get(field), b.getValue().get(field));
                // Ties keep insertion order here; Firestore breaks them by document name.
                found.sort("DESCENDING".equals(order.opt("direction")) ? by.reversed() : by);
            }
        }
        if (structured.has("limit") && found.size() > structured.getInt("limit")) found = found.subList(0, structured.getInt("limit"));
        List<Object> results = new ArrayList<>();
        String readTime = Instant.now().toString();
        for (Map.Entry<String, Map<String, Object>> doc : found) {
            results.add(Map.of("document", document(documents + "/" + collection + "/" + doc.getKey(), doc.getValue()),
                    "readTime", readTime));
        }
        // An empty result is one entry with a read time and no document.
        if (results.isEmpty()) results.add(Map.of("readTime", readTime));
        return results;
    }

    // Numbers order as numbers and before strings, which order as text.
    private static int compare(Object a, Object b) {
        // Integers become doubles, so values past 2^53 may tie; Firestore compares them exactly.
        Double x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        // Any other type reads as the text null, so booleans and timestamps tie; Firestore gives
        // each type its own rank.
        return String.valueOf(((Map<String, Object>) a).get("stringValue"))
                .compareTo(String.valueOf(((Map<String, Object>) b).get("stringValue")));
    }

    private static Double number(Object value) {
        Map<String, Object> typed = (Map<String, Object>) value;
        Object number = typed.containsKey("integerValue") ? typed.get("integerValue") : typed.get("doubleValue");
        return number == null ? null : Double.valueOf(number.toString());
    }

    /**
     * Documents carry no createTime or updateTime here, which Firestore documents have.
     */
    private static Map<String, Object> document(String name, Map<String, Object> fields) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("name", "projects" + name.substring(name.indexOf("/projects") + "/projects".length()));
        document.put("fields", new LinkedHashMap<>(fields));
        return document;
    }

    private static String error(int code, String message) {
        return new JSONObject(Map.of("error", Map.of("code", code, "message", message))).toString();
    }

    // A JSON object's members as a map; JSONObject(Map) writes it back as it came.
    private static Map<String, Object> map(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> names = object.keys(); names.hasNext(); ) {
            String name = names.next();
            map.put(name, object.opt(name));
        }
        return map;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }
}
