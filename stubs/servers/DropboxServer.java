/*
 * Replacement for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com and the
 * www.dropbox.com sign-in page), which can't be had here, for the calls dropbox/DropboxV2 makes
 * through dropbox-core-sdk: users/get_current_account, files/upload, files/list_folder,
 * files/get_metadata, files/download and files/delete_v2. One server answers both hosts: the route
 * is what follows "/2/" in the path. Each account keeps the files it is sent, in memory.
 * Tokens are issued by issueToken, or by /1/connect, the page the SDK's AuthActivity opens, which
 * answers with the redirect back to the app that Dropbox gives once the user has signed in.
 */
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public class DropboxServer extends LocalServer {

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Entry>> accounts = new HashMap<>();
    private int lastId;

    /** A file (with data) or a folder (data null), by its lower-case path in its account. */
    private static class Entry {
        String id, path, rev;
        byte[] data;
        Date modified;
    }

    /** A new access token for the account of this e-mail. */
    public synchronized String issueToken(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens issued here never expire, unlike Dropbox's short-lived access tokens.
        tokens.put(token, email);
        return token;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/1/connect")) {
            connect(exchange, query(exchange));
            return;
        }
        String route = path.contains("/2/") ? path.substring(path.indexOf("/2/") + 3) : path;
        String email = account(exchange, route);
        if (email == null) return;
        Map<String, Entry> files = accounts.computeIfAbsent(email, key -> new TreeMap<>());

        boolean content = route.equals("files/upload") || route.equals("files/download");
        JsonObject arg = content ? object(String.valueOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")))
                : json(exchange);
        String key = text(arg, "path").toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        Entry entry = files.get(key);
        switch (route) {
            case "users/get_current_account" -> sendJson(exchange, 200, fullAccount(email));
            // The mode and autorename arguments are ignored, so an existing file is always
            // replaced; under Dropbox's default mode, add, an upload to a taken path is refused
            // with a conflict instead.
            case "files/upload" -> sendJson(exchange, 200, metadata(upload(files, text(arg, "path"), body(exchange)), false));
            case "files/get_metadata" -> {
                // The root path "" gets path/not_found here, while Dropbox rejects get_metadata on
                // the root with a 400.
                if (entry == null) notFound(exchange, "path");
                else sendJson(exchange, 200, metadata(entry, true));
            }
            case "files/list_folder" -> {
                // A path that names a file also gets path/not_found here, where Dropbox answers
                // path/not_folder.
                if (!key.isEmpty() && (entry == null || entry.data != null)) notFound(exchange, "path");
                else sendJson(exchange, 200, listFolder(files, key));
            }
            case "files/download" -> {
                if (entry == null || entry.data == null) {
                    // A folder also gets path/not_found here, where Dropbox answers path/not_file.
                    notFound(exchange, "path");
                } else {
                    exchange.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(entry, false).toString()));
                    send(exchange, 200, "application/octet-stream", entry.data);
                }
            }
            case "files/delete_v2" -> {
                if (entry == null) {
                    notFound(exchange, "path_lookup");
                } else {
                    files.keySet().removeIf(each -> each.equals(key) || each.startsWith(key + "/"));
                    sendJson(exchange, 200, object("metadata", metadata(entry, true)));
                }
            }
            default -> send(exchange, 404, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The signed-in page: issues a token for the e-mail given and redirects to the app's db-<key> scheme. */
    private void connect(HttpExchange exchange, Map<String, String> query) throws IOException {
        String email = query.getOrDefault("email", "");
        // Any address with an @ is signed in at once, with no password or consent step, which
        // Dropbox's sign-in page would ask for.
        if (!email.contains("@")) {
            send(exchange, 400, "text/plain", "Sign in with an e-mail".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=" + issueToken(email) + "&uid=" + uid(email)
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8).replace("+", "%20"));
        send(exchange, 302, null, new byte[0]);
    }

    /** The account of the request's Bearer token, or null once the error Dropbox gives has been sent. */
    private String account(HttpExchange exchange, String route) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String prefix = "Error in call to API function \"" + route + "\": ";
        if (token.isEmpty()) {
            send(exchange, 400, "text/plain", (prefix + "Invalid authorization value in HTTP header \"Authorization\": \""
                    + authorization + "\".  Expecting \"Bearer <oauth2-access-token>\".").getBytes(StandardCharsets.UTF_8));
        } else if (!token.matches("[A-Za-z0-9._~+/=-]+")) {
            send(exchange, 400, "text/plain", (prefix + "The given OAuth 2 access token is malformed.").getBytes(StandardCharsets.UTF_8));
        } else if (!tokens.containsKey(token)) {
            sendJson(exchange, 401, object("error_summary", "invalid_access_token/...",
                    "error", object(".tag", "invalid_access_token")));
        }
        return tokens.get(token);
    }

    private Entry upload(Map<String, Entry> files, String path, byte[] data) {
        // Dropbox makes the folders of the path; the file is written over (the app's mode).
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            String folder = path.substring(0, slash);
            files.computeIfAbsent(folder.toLowerCase(Locale.ROOT), key -> entry(folder, null));
        }
        Entry file = entry(path, data);
        Entry old = files.put(path.toLowerCase(Locale.ROOT), file);
        if (old != null) file.id = old.id;
        return file;
    }

    private Entry entry(String path, byte[] data) {
        Entry entry = new Entry();
        entry.id = "id:" + (++lastId);
        entry.rev = String.format("%015x", lastId);
        entry.path = path;
        entry.data = data;
        entry.modified = new Date();
        return entry;
    }

    private JsonObject listFolder(Map<String, Entry> files, String folder) {
        JsonArray entries = new JsonArray();
        for (Map.Entry<String, Entry> each : files.entrySet()) {
            String key = each.getKey();
            if (key.startsWith(folder + "/") && key.indexOf('/', folder.length() + 1) < 0)
                entries.add(metadata(each.getValue(), true));
        }
        // All children come back in one answer with has_more false, and the recursive and limit
        // arguments are ignored; list_folder/continue is not served, so the cursor cannot be
        // followed.
        return object("entries", entries, "cursor", "cursor-" + folder.hashCode() + "-" + lastId, "has_more", false);
    }

    private JsonObject metadata(Entry entry, boolean tagged) {
        JsonObject metadata = tagged ? object(".tag", entry.data == null ? "folder" : "file") : new JsonObject();
        metadata.addProperty("name", entry.path.substring(entry.path.lastIndexOf('/') + 1));
        metadata.addProperty("id", entry.id);
        metadata.addProperty("path_lower", entry.path.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", entry.path);
        // No content_hash is given, though Dropbox includes one in the metadata of every file.
        if (entry.data != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            metadata.addProperty("client_modified", format.format(entry.modified));
            metadata.addProperty("server_modified", format.format(entry.modified));
            metadata.addProperty("rev", entry.rev);
            metadata.addProperty("size", entry.data.length);
            metadata.addProperty("is_downloadable", true);
        }
        return metadata;
    }

    private void notFound(HttpExchange exchange, String tag) throws IOException {
        sendJson(exchange, 409, object("error_summary", tag + "/not_found/...",
                "error", object(".tag", tag, tag, object(".tag", "not_found"))));
    }

    private JsonObject fullAccount(String email) {
        String name = email.substring(0, email.indexOf('@'));
        String namespace = String.valueOf(uid(email));
        return object("account_id", "dbid:" + sha1(email).substring(0, 35),
                "name", object("given_name", name, "surname", "", "familiar_name", name,
                        "display_name", name, "abbreviated_name", name.substring(0, 1).toUpperCase(Locale.ROOT)),
                "email", email, "email_verified", true, "disabled", false, "locale", "en",
                "referral_link", "https://www.dropbox.com/referrals/" + namespace, "is_paired", false,
                "account_type", object(".tag", "basic"),
                "root_info", object(".tag", "user", "root_namespace_id", namespace, "home_namespace_id", namespace));
    }

    private static long uid(String email) {
        return new BigInteger(sha1(email).substring(0, 8), 16).longValue();
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HTTP headers carry ASCII only: other characters are written as JSON \\u escapes. */
    private static String ascii(String json) {
        StringBuilder text = new StringBuilder();
        for (char c : json.toCharArray())
            text.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return text.toString();
    }
}
