/*
 * Stand-in for the licence server (licenses/dbFunctions.php, called by utils/RequestLicense), which
 * can't be had here. It always refuses: search_license finds no licence for the e-mail,
 * insert_license and refund_license fail. It holds no licences and grants none.
 */
package servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LicenseServer extends LocalServer {

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/dbFunctions.php")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String call = String.valueOf(query(exchange).get("apicall"));
        String email = text(json(exchange), "email");
        JsonObject reply = switch (call) {
            case "search_license" -> object("success", true, "found", false, "message", "No licence for " + email);
            case "insert_license" -> object("success", false, "message", "Licences are not registered here: " + email);
            case "refund_license" -> object("success", false, "message", "No licence to refund for " + email);
            default -> object("success", false, "message", "Unknown apicall: " + call);
        };
        sendJson(exchange, 200, reply);
    }
}
