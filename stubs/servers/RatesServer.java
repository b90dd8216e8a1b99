/*
 * Replacement for two lookup services that can't be had here: the exchange-rate service (Alpha
 * Vantage's query?function=CURRENCY_EXCHANGE_RATE, called by utils/RequestExchangeRate) and the
 * IP-location service (ipbase's v2/info, called by utils/RequestLocationV2). Rates are computed from
 * the table below (units per US dollar); locations come from the address table below, where the
 * loopback address, i.e. this machine, is the first row.
 */
package servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RatesServer extends LocalServer {

    private static final Map<String, Double> PER_USD = Map.ofEntries(
            Map.entry("USD", 1.0), Map.entry("EUR", 0.92), Map.entry("GBP", 0.79),
            Map.entry("JPY", 150.2), Map.entry("CAD", 1.35), Map.entry("AUD", 1.52),
            Map.entry("CHF", 0.88), Map.entry("CNY", 7.19), Map.entry("INR", 83.0),
            Map.entry("MXN", 17.05), Map.entry("BRL", 4.97), Map.entry("ARS", 835.0),
            Map.entry("COP", 3930.0), Map.entry("CLP", 975.0), Map.entry("PEN", 3.80));
    // address prefix, alpha3, alpha2, country, city
    private static final String[][] PLACES = {
            {"127.", "MEX", "MX", "Mexico", "Mexico City"},
            {"192.0.2.", "USA", "US", "United States", "New York"},
            {"198.51.100.", "ESP", "ES", "Spain", "Madrid"},
            {"203.0.113.", "ARG", "AR", "Argentina", "Buenos Aires"}};

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.endsWith("/query")) {
            sendJson(exchange, 200, exchangeRate(query));
        } else if (path.endsWith("/v2/info")) {
            String ip = query.get("ip");
            location(exchange, ip != null ? InetAddress.getByName(ip) : exchange.getRemoteAddress().getAddress());
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject exchangeRate(Map<String, String> query) {
        String from = query.getOrDefault("from_currency", "").toUpperCase(Locale.ROOT);
        String to = query.getOrDefault("to_currency", "").toUpperCase(Locale.ROOT);
        // Like the real service, a call it can't answer gets an "Error Message" and no rate.
        if (query.getOrDefault("apikey", "").isEmpty())
            return object("Error Message", "The parameter apikey is invalid or missing.");
        if (!"CURRENCY_EXCHANGE_RATE".equals(query.get("function")) || !PER_USD.containsKey(from) || !PER_USD.containsKey(to))
            return object("Error Message", "Invalid API call: no rate for " + from + " to " + to);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject rate = object("1. From_Currency Code", from, "3. To_Currency Code", to,
                "5. Exchange Rate", String.format(Locale.ROOT, "%.8f", PER_USD.get(to) / PER_USD.get(from)),
                "6. Last Refreshed", format.format(new Date()), "7. Time Zone", "UTC");
        return object("Realtime Currency Exchange Rate", rate);
    }

    private void location(HttpExchange exchange, InetAddress address) throws IOException {
        String ip = address.getHostAddress();
        for (String[] place : PLACES) {
            if (address.isLoopbackAddress() ? place == PLACES[0] : ip.startsWith(place[0])) {
                JsonObject location = object(
                        "country", object("alpha2", place[2], "alpha3", place[1], "name", place[3]),
                        "city", object("name", place[4]));
                sendJson(exchange, 200, object("data", object("ip", ip, "location", location)));
                return;
            }
        }
        sendJson(exchange, 404, object("message", "No location known for " + ip));
    }
}
