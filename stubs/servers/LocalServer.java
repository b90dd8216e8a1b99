/*
 * Shared base of the replacement servers in this folder, which stand in for services that can't be
 * had here: Servers hands each one the requests for its hosts, and the replacements share these
 * helpers to read requests and write JSON replies. Requests are served one at a time, on the
 * server's own thread.
 */
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class LocalServer {

    private static final Gson GSON = new Gson();

    protected abstract void handle(HttpExchange exchange) throws IOException;

    void serve(HttpExchange exchange) {
        try {
            handle(exchange);
        } catch (Exception e) {
            // A request that can't be read gets a plain 400, if nothing was answered yet.
            try {
                if (exchange.getResponseCode() == -1)
                    send(exchange, 400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The caller has gone.
            }
        } finally {
            exchange.close();
        }
    }

    /** The request body, unzipped when it was sent gzip-encoded (as the Google API client does). */
    protected static byte[] body(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            body = new GZIPInputStream(body);
        return body.readAllBytes();
    }

    /** The body as a JSON object; a body that is no object (empty, "null") gives an empty one. */
    protected static JsonObject json(HttpExchange exchange) throws IOException {
        return object(new String(body(exchange), StandardCharsets.UTF_8));
    }

    protected static JsonObject object(String json) {
        JsonElement element = JsonParser.parseString(json);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** A JSON object from key, value pairs; values are strings, numbers, booleans, JSON, lists or maps. */
    protected static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return object;
    }

    /** A member as text: "" when missing or null, the JSON text when it is no plain value. */
    protected static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) return "";
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    protected static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
