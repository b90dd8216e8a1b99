/*
 * Replacement for the Google Drive v3 API (www.googleapis.com/drive/v3 and /upload/drive/v3), which
 * can't be had here, for the calls google/DriveService makes through google-api-services-drive:
 * files.list with its q filters, files.create (folders, and files through a resumable media upload),
 * files.update, files.delete and files.get (alt=media for the content). Each Bearer token has its
 * own drive of folders and files, kept in memory.
 */
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends LocalServer {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    // One clause of q: "field = 'value'", "field != 'value'", "trashed = false" or "'id' in parents"
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:(\\w+)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false))|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents)\\s*(?:and\\s+|$)");
    private final Map<String, Map<String, DriveFile>> drives = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int lastId;

    private static class DriveFile {
        String id, name, mimeType;
        List<String> parents;
        byte[] data;
        Date modified;
    }

    private static class Upload {
        JsonObject metadata;
        Map<String, DriveFile> files;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || authorization.length() == 7) {
            error(exchange, 401, "required", "Login Required.");
            return;
        }
        Map<String, DriveFile> files = drives.computeIfAbsent(authorization.substring(7), key -> new LinkedHashMap<>());
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        int at = path.indexOf("/drive/v3/files");
        String id = at < 0 ? "" : path.substring(at + "/drive/v3/files".length()).replaceFirst("^/", "");
        DriveFile file = files.get(id);

        if (at < 0) {
            error(exchange, 404, "notFound", "Not found: " + path);
        } else if (path.contains("/upload/drive/v3/files") && id.isEmpty()) {
            upload(exchange, method, query, files);
        } else if (id.isEmpty() && method.equals("GET")) {
            list(exchange, files, query.getOrDefault("q", ""));
        } else if (id.isEmpty() && method.equals("POST")) {
            create(exchange, files, json(exchange), null);
        } else if (file == null) {
            error(exchange, 404, "notFound", "File not found: " + id + ".");
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            if (file.data == null) error(exchange, 403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
            else send(exchange, 200, file.mimeType, file.data);
        } else if (method.equals("GET")) {
            sendJson(exchange, 200, resource(file));
        } else if (method.equals("PATCH")) {
            // The addParents and removeParents parameters are ignored, so a file cannot be moved
            // here, while Drive's files.update moves it between folders.
            JsonObject metadata = json(exchange);
            if (metadata.has("name")) file.name = text(metadata, "name");
            if (metadata.has("mimeType") && file.data != null) file.mimeType = text(metadata, "mimeType");
            file.modified = new Date();
            sendJson(exchange, 200, resource(file));
        } else if (method.equals("DELETE")) {
            files.remove(id);
            send(exchange, 204, null, new byte[0]);
        } else {
            error(exchange, 405, "methodNotAllowed", method + " is not allowed here.");
        }
    }

    /** Resumable upload: a POST with the metadata opens a session (Location), PUTs bring the bytes. */
    private void upload(HttpExchange exchange, String method, Map<String, String> query, Map<String, DriveFile> files)
            throws IOException {
        if (method.equals("POST")) {
            // Drive also takes uploadType=media and uploadType=multipart on this path; here only
            // the resumable protocol is served, and the other two get a 400.
            if (!"resumable".equals(query.get("uploadType"))) {
                error(exchange, 400, "badRequest", "Only uploadType=resumable is served here.");
                return;
            }
            Upload upload = new Upload();
            upload.metadata = json(exchange);
            upload.files = files;
            String uploadId = String.valueOf(++lastId);
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getPath() + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, null, new byte[0]);
            return;
        }
        Upload upload = uploads.get(String.valueOf(query.get("upload_id")));
        if (upload == null || upload.files != files) {
            error(exchange, 404, "notFound", "No upload session " + query.get("upload_id") + ".");
            return;
        }
        upload.data.write(body(exchange));
        // Content-Range: "bytes 0-99/100", "bytes */100", or "bytes 0-99/*" while the length is unknown
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "" : range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || (!total.isEmpty() && upload.data.size() < Long.parseLong(total))) {
            if (upload.data.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            send(exchange, 308, null, new byte[0]);
            return;
        }
        uploads.remove(String.valueOf(query.get("upload_id")));
        create(exchange, files, upload.metadata, upload.data.toByteArray());
    }

    private void create(HttpExchange exchange, Map<String, DriveFile> files, JsonObject metadata, byte[] data)
            throws IOException {
        DriveFile file = new DriveFile();
        file.id = String.format("1drv%012d", ++lastId);
        file.name = metadata.has("name") ? text(metadata, "name") : "Untitled";
        file.mimeType = metadata.has("mimeType") ? text(metadata, "mimeType") : "application/octet-stream";
        file.parents = new ArrayList<>();
        if (metadata.has("parents")) for (JsonElement parent : metadata.getAsJsonArray("parents")) file.parents.add(parent.getAsString());
        if (file.parents.isEmpty()) file.parents.add("root");
        for (String parent : file.parents) {
            DriveFile folder = files.get(parent);
            if (!parent.equals("root") && (folder == null || !FOLDER.equals(folder.mimeType))) {
                error(exchange, 404, "notFound", "File not found: " + parent + ".");
                return;
            }
        }
        file.data = FOLDER.equals(file.mimeType) ? null : data != null ? data : new byte[0];
        file.modified = new Date();
        files.put(file.id, file);
        sendJson(exchange, 200, resource(file));
    }

    private void list(HttpExchange exchange, Map<String, DriveFile> files, String q) throws IOException {
        List<String[]> clauses = new ArrayList<>();
        Matcher matcher = CLAUSE.matcher(q);
        int end = 0;
        while (end < q.length() && matcher.find(end) && matcher.start() == end) {
            clauses.add(matcher.group(5) != null ? new String[]{"parents", "in", unquote(matcher.group(5))}
                    : new String[]{matcher.group(1), matcher.group(2), matcher.group(4) != null ? matcher.group(4) : unquote(matcher.group(3))});
            end = matcher.end();
        }
        if (end < q.trim().length()) {
            error(exchange, 400, "invalid", "Invalid Value: q");
            return;
        }
        JsonArray found = new JsonArray();
        for (DriveFile file : files.values()) {
            boolean match = true;
            for (String[] clause : clauses) {
                // Any field other than these four gives null, so = never matches and != always
                // does, where Drive answers 400 for a query term it does not know; nothing is ever
                // trashed here, so trashed = true matches no file.
                String value = switch (clause[0]) {
                    case "parents" -> file.parents.contains(clause[2]) ? clause[2] : null;
                    case "name" -> file.name;
                    case "mimeType" -> file.mimeType;
                    case "trashed" -> "false";
                    default -> null;
                };
                match &= clause[1].equals("!=") != clause[2].equals(value);
            }
            if (match) found.add(resource(file));
        }
        // Every match comes back in one answer with no nextPageToken, and pageSize, pageToken and
        // orderBy are ignored, unlike Drive, which pages its results.
        sendJson(exchange, 200, object("kind", "drive#fileList", "incompleteSearch", false, "files", found));
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private JsonObject resource(DriveFile file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // All of these fields are sent whatever the fields parameter asks for, while Drive returns
        // only the fields requested or a short default set.
        JsonObject resource = object("kind", "drive#file", "id", file.id, "name", file.name, "mimeType", file.mimeType,
                "parents", file.parents, "trashed", false, "modifiedTime", format.format(file.modified));
        if (file.data != null) resource.addProperty("size", String.valueOf(file.data.length));
        return resource;
    }

    private void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        List<Object> errors = Collections.singletonList(object("domain", "global", "reason", reason, "message", message));
        sendJson(exchange, code, object("error", object("code", code, "message", message, "errors", errors)));
    }
}
