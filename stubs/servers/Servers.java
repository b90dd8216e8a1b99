/*
 * The replacement servers of this folder behind one loopback address, which the app's one setting (the
 * preference server_url, read by AppController.localUrl) points at: the app's request for https://HOST/PATH
 * arrives here as <url>/HOST/PATH and goes to the replacement that stands in for HOST.
 */
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class Servers {

    public final AppServer app;
    public final DropboxServer dropbox;
    private final Map<String, LocalServer> hosts = new HashMap<>();
    private final HttpServer server;

    /** Serves them on a free port of 127.0.0.1; the app server keeps its mails and uploads in folder. */
    public Servers(File folder) throws IOException {
        app = new AppServer(folder);
        dropbox = new DropboxServer();
        RatesServer rates = new RatesServer();
        DriveServer drive = new DriveServer();
        hosts.put("www.server.example", app);
        hosts.put("backend.budget-tracker.example", app);
        hosts.put("license-server.example", new LicenseServer());
        hosts.put("www.alphavantage.co", rates);
        hosts.put("api.ipbase.com", rates);
        hosts.put("api.dropboxapi.com", dropbox);
        hosts.put("content.dropboxapi.com", dropbox);
        hosts.put("www.dropbox.com", dropbox);
        hosts.put("www.googleapis.com", drive);
        // The Google API client sends media uploads to /upload/... at the root of its root URL's host
        hosts.put("upload", drive);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String host = exchange.getRequestURI().getPath().split("/")[1];
            LocalServer target = hosts.get(host);
            if (target != null) target.serve(exchange);
            else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** The value for the app's setting server_url, e.g. http://127.0.0.1:40123. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
