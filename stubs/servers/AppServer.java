/*
 * Replacement for the app's own servers, which can't be had here: the backup server
 * (api-db/dbAPI.php and api-db/requestMail.php, called by server/ServerApi) and the "Daily Expenses 4"
 * migration backend (api_2.0/request.php, called by server/ServerDailyExpenses4). It keeps users and
 * backups in memory, writes each mail it is asked to send (its fields and attached file) into
 * <folder>/outbox, and each database upload into <folder>/uploads.
 */
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer extends LocalServer {

    private static final List<String> TABLES = Arrays.asList("backup_accounts", "backup_automatics",
            "backup_budgets", "backup_cardviews", "backup_categories", "backup_currencies",
            "backup_movements", "backup_preferences", "backup_extras");
    private final File folder;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Backup> backups = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private int lastId;

    private static class User {
        String id, email, password;
    }

    private static class Backup {
        String id, createdIn, automatic, date;
        User user;
        JsonArray content;
    }

    private static class Part {
        String name, fileName;
        byte[] data;
    }

    public AppServer(File folder) {
        this.folder = folder;
    }

    /** Registers a user, as its sign-up would; the password is what json_login checks. Returns its id. */
    public synchronized String addUser(String email, String password) {
        User user = new User();
        user.id = String.valueOf(++lastId);
        user.email = email;
        user.password = password;
        users.put(email.toLowerCase(Locale.ROOT), user);
        return user.id;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/dbAPI.php")) {
            sendJson(exchange, 200, dbApi(String.valueOf(query(exchange).get("apicall")), json(exchange)));
        } else if (path.endsWith("/requestMail.php")) {
            sendJson(exchange, 200, requestMail(exchange));
        } else if (path.endsWith("/request.php")) {
            sendJson(exchange, 200, request(exchange));
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ################ dbAPI.php ################ //

    private JsonObject dbApi(String call, JsonObject body) throws IOException {
        return switch (call) {
            case "search_user" -> searchUser(body);
            case "create_user" -> createUser(body);
            case "create_backup" -> createBackup(body);
            case "save_all_tables" -> saveAllTables(body);
            case "get_backups_from_user" -> getBackupsFromUser(body);
            case "get_all_tables" -> getAllTables(body);
            case "delete_backups" -> deleteBackups(body);
            case "forgot_password" -> forgotPassword(body);
            default -> object("success", false, "message", "Unknown apicall: " + call);
        };
    }

    private JsonObject searchUser(JsonObject body) {
        User user = users.get(text(body, "email").toLowerCase(Locale.ROOT));
        if (user == null) return object("success", false, "message", "User not found");
        return object("success", true, "id_user", user.id, "message", "User found");
    }

    private JsonObject createUser(JsonObject body) {
        String email = text(body, "email");
        if (!email.contains("@")) return object("success", false, "message", "Invalid email: " + email);
        if (users.containsKey(email.toLowerCase(Locale.ROOT)))
            return object("success", false, "message", "User already exists: " + email);
        return object("success", true, "id_user", addUser(email, text(body, "password")), "message", "User created");
    }

    private JsonObject createBackup(JsonObject body) {
        String idUser = text(body, "id_user");
        User user = null;
        for (User each : users.values()) if (each.id.equals(idUser)) user = each;
        if (user == null) return object("success", false, "message", "User not found: " + idUser);

        Backup backup = new Backup();
        backup.id = String.valueOf(++lastId);
        backup.user = user;
        backup.createdIn = text(body, "created_in");
        backup.automatic = text(body, "automatic");
        backup.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        backups.put(backup.id, backup);
        return object("success", true, "id_backup", backup.id, "message", "Backup created");
    }

    private JsonObject saveAllTables(JsonObject body) {
        // Each table is {"table", "records"}, or {} when it is empty; errors go back as a list.
        Backup backup = backups.get(text(body, "id_backup"));
        JsonElement content = body.get("content");
        JsonArray errors = new JsonArray();
        if (backup == null) {
            errors.add("Backup not found: " + text(body, "id_backup"));
        } else if (content == null || !content.isJsonArray()) {
            errors.add("No tables in content");
        } else {
            for (JsonElement element : content.getAsJsonArray()) {
                JsonObject table = element.getAsJsonObject();
                if (table.size() == 0) continue;
                if (!TABLES.contains(text(table, "table")))
                    errors.add("Unknown table: " + text(table, "table"));
                else if (!table.has("records") || !table.get("records").isJsonArray())
                    errors.add("No records in table: " + text(table, "table"));
            }
        }
        if (errors.size() > 0) return object("success", false, "message", errors);

        backup.content = content.getAsJsonArray();
        return object("success", true, "message", Collections.singletonList("Tables saved"));
    }

    private JsonObject getBackupsFromUser(JsonObject body) {
        User user = users.get(text(body, "email").toLowerCase(Locale.ROOT));
        List<JsonObject> list = new ArrayList<>();
        for (Backup backup : backups.values()) {
            if (backup.user == user && backup.content != null)
                list.add(object("id_backup", backup.id, "date_creation", backup.date,
                        "created_in", backup.createdIn, "automatic", backup.automatic));
        }
        Collections.reverse(list);
        if (user == null) return object("success", false, "content", list, "message", "User not found");
        return object("success", true, "content", list);
    }

    private JsonObject getAllTables(JsonObject body) {
        Backup backup = backups.get(text(body, "id_backup"));
        if (backup == null || backup.content == null)
            return object("success", false, "message", "Backup not found: " + text(body, "id_backup"));
        return object("success", true, "id_backup", backup.id, "date_creation", backup.date,
                "created_in", backup.createdIn, "content", backup.content);
    }

    private JsonObject deleteBackups(JsonObject body) {
        int deleted = 0;
        JsonElement content = body.get("content");
        if (content != null && content.isJsonArray()) {
            for (JsonElement id : content.getAsJsonArray())
                if (backups.remove(id.getAsString()) != null) deleted++;
        }
        return object("success", true, "deleted", deleted, "message", deleted + " backups deleted");
    }

    private JsonObject forgotPassword(JsonObject body) throws IOException {
        String email = text(body, "email");
        if (!email.contains("@")) return object("success", false, "message", "Invalid email: " + email);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String key : body.keySet()) fields.put(key, text(body, key));
        writeMail(fields, null);
        return object("success", true, "message", "Mail sent to " + email);
    }

    // ################ requestMail.php ################ //

    private JsonObject requestMail(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Part file = null;
        for (Part part : multipart(body(exchange), exchange.getRequestHeaders().getFirst("Content-Type"))) {
            if (part.fileName == null) fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            else if (part.name.equals("file")) file = part;
        }
        String email = fields.getOrDefault("email", "");
        if (!email.contains("@")) return object("success", false, "message", "Invalid email: " + email);
        if (file == null || file.data.length == 0) return object("success", false, "message", "No file attached");
        writeMail(fields, file);
        return object("success", true, "message", "Mail sent to " + email);
    }

    private static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) return parts;
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String chunk : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = new String(chunk.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Part part = new Part();
            part.name = name.group(1);
            part.fileName = fileName.find() ? fileName.group(1) : null;
            part.data = chunk.substring(split + 4, Math.max(split + 4, chunk.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
        }
        return parts;
    }

    /** Each mail is a folder of the outbox: mail.txt with its fields, and the attached file. */
    private void writeMail(Map<String, String> fields, Part file) throws IOException {
        File outbox = new File(folder, "outbox");
        outbox.mkdirs();
        String[] sent = outbox.list();
        File mail = new File(outbox, "mail-" + (sent == null ? 1 : sent.length + 1));
        mail.mkdirs();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet())
            text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
        if (file != null) {
            text.append("attachment: ").append(file.fileName).append('\n');
            Files.write(new File(mail, new File(file.fileName).getName()).toPath(), file.data);
        }
        Files.write(new File(mail, "mail.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ################ request.php ################ //

    private JsonObject request(HttpExchange exchange) throws IOException {
        JsonObject body = json(exchange);
        String type = text(body, "type_request");
        if (type.equals("json_login")) return login(body.getAsJsonObject("user"));
        if (type.equals("json_database")) return saveDatabase(exchange.getRequestHeaders().getFirst("x-token"), body);
        return object("status", 0, "message", "Unknown type_request: " + type);
    }

    private JsonObject login(JsonObject account) {
        // service 1 is a Google sign-in, whose e-mail was checked by Google; 0 needs the password.
        User user = users.get(text(account, "email").toLowerCase(Locale.ROOT));
        if (user == null) return object("status", 1, "found", 0, "message", "User not found");
        if (!text(account, "service").equals("1")
                && (user.password.isEmpty() || !user.password.equals(text(account, "password"))))
            return object("status", 1, "found", 0, "message", "Wrong password");

        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        List<Object> subscriptions = Collections.singletonList(object("pk_subscription", Integer.parseInt(user.id)));
        return object("status", 1, "found", 1, "token", token,
                "data", object("subscription", subscriptions), "message", "Welcome " + user.email);
    }

    private JsonObject saveDatabase(String token, JsonObject body) throws IOException {
        User user = token == null ? null : tokens.get(token);
        if (user == null) return object("status", 0, "message", "Invalid or expired token");
        File uploads = new File(folder, "uploads");
        if (!uploads.isDirectory() && !uploads.mkdirs()) return object("status", 0, "message", "Database not saved");
        Files.write(new File(uploads, "database-" + user.id + ".json").toPath(), body.toString().getBytes(StandardCharsets.UTF_8));
        return object("status", 1, "message", "Database saved");
    }
}
