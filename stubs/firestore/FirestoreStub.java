// Stand-in for the Firestore REST API that the leaderboard uses, on this machine: a plain JDK HTTP
// server that keeps documents in memory. It serves the two calls the app makes, written from what
// UpdateScoreTask and FetchScoresTask send and read:
//   PATCH .../documents/{collection}/{id}?key=K[&updateMask.fieldPaths=F...]  create or update
//   POST  .../documents:runQuery?key=K                    structuredQuery: from, orderBy, limit
// A wrong key answers 400, a wrong project 404.
// Alone: java stubs/firestore/FirestoreStub.java [port] [project] [key]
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
                answer = Json.write(runQuery(path.substring(0, path.length() - ":runQuery".length()),
                        (Map<String, Object>) ((Map<String, Object>) Json.read(body)).get("structuredQuery")));
            } else if (path.matches(java.util.regex.Pattern.quote(prefix) + "/[^/]+/[^/]+") && exchange.getRequestMethod().equals("PATCH")) {
                String[] parts = path.substring(prefix.length() + 1).split("/");
                Map<String, Object> fields = (Map<String, Object>) ((Map<String, Object>) Json.read(body)).get("fields");
                status = 200;
                answer = Json.write(patch(path, parts[0], parts[1], fields == null ? Map.of() : fields,
                        query.get("updateMask.fieldPaths")));
            } else {
                status = 404;
                answer = error(404, "No such call.");
            }
        } catch (RuntimeException e) {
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
    private synchronized Map<String, Object> patch(String name, String collection, String id, Map<String, Object> fields,
            List<String> mask) {
        Map<String, Object> stored = collections.computeIfAbsent(collection, c -> new LinkedHashMap<>())
                .computeIfAbsent(id, d -> new LinkedHashMap<>());
        if (mask == null) {
            stored.clear();
            stored.putAll(fields);
        } else {
            for (String field : mask) {
                if (fields.containsKey(field)) stored.put(field, fields.get(field));
                else stored.remove(field);
            }
        }
        return document(name, stored);
    }

    private synchronized List<Object> runQuery(String documents, Map<String, Object> structured) {
        String collection = (String) ((Map<String, Object>) ((List<Object>) structured.get("from")).get(0)).get("collectionId");
        List<Map.Entry<String, Map<String, Object>>> found =
                new ArrayList<>(collections.getOrDefault(collection, Map.of()).entrySet());
        List<Object> orderBy = (List<Object>) structured.get("orderBy");
        if (orderBy != null) {
            for (int i = orderBy.size() - 1; i >= 0; i--) {
                Map<String, Object> order = (Map<String, Object>) orderBy.get(i);
                String field = (String) ((Map<String, Object>) order.get("field")).get("fieldPath");
                // Documents without the ordering field are left out, as Firestore does.
                found.removeIf(doc -> !doc.getValue().containsKey(field));
                Comparator<Map.Entry<String, Map<String, Object>>> by =
                        (a, b) -> compare(a.getValue().get(field), b.getValue().get(field));
                found.sort("DESCENDING".equals(order.get("direction")) ? by.reversed() : by);
            }
        }
        Object limit = structured.get("limit");
        if (limit != null && found.size() > ((Number) limit).intValue()) found = found.subList(0, ((Number) limit).intValue());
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
        Double x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return String.valueOf(((Map<String, Object>) a).get("stringValue"))
                .compareTo(String.valueOf(((Map<String, Object>) b).get("stringValue")));
    }

    private static Double number(Object value) {
        Map<String, Object> typed = (Map<String, Object>) value;
        Object number = typed.containsKey("integerValue") ? typed.get("integerValue") : typed.get("doubleValue");
        return number == null ? null : Double.valueOf(number.toString());
    }

    private static Map<String, Object> document(String name, Map<String, Object> fields) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("name", "projects" + name.substring(name.indexOf("/projects") + "/projects".length()));
        document.put("fields", new LinkedHashMap<>(fields));
        return document;
    }

    private static String error(int code, String message) {
        return Json.write(Map.of("error", Map.of("code", code, "message", message)));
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

    // Just enough JSON for these calls: objects, arrays, strings, numbers, true, false, null.
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object read(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("JSON ends at " + json.at);
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private char next() {
            space();
            return text.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + at);
            at++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                if (next() == '}') { at++; return object; }
                do {
                    String name = string();
                    expect(':');
                    object.put(name, value());
                } while (comma());
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                if (next() == ']') { at++; return array; }
                do array.add(value()); while (comma());
                expect(']');
                return array;
            }
            if (c == '"') return string();
            for (String word : new String[]{ "true", "false", "null" }) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            if (start == at) throw new IllegalArgumentException("unexpected " + c + " at " + at);
            String number = text.substring(start, at);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private boolean comma() {
            if (next() != ',') return false;
            at++;
            return true;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                    default -> out.append(e);
                }
            }
            return out.toString();
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map<?, ?> map) {
                out.append('{');
                String sep = "";
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    out.append(sep);
                    write(entry.getKey(), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    sep = ",";
                }
                out.append('}');
            } else if (value instanceof List<?> list) {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) out.append(',');
                    write(list.get(i), out);
                }
                out.append(']');
            } else if (value instanceof String s) {
                out.append('"');
                for (char c : s.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
