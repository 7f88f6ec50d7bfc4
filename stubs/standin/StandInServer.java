/*
 * Stand-in for the app's servers, run on this machine: one HTTP server on the address that
 * K7Application's setting (system property velratro.server.base) names, each stand-in server
 * under its own path. Tests and the start command register the stand-ins they need.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StandInServer {
    private static HttpServer server;

    private StandInServer() {
    }

    /** Serves handler under path, starting the server on first use. */
    public static synchronized void serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            URI base = URI.create(System.getProperty("velratro.server.base", "http://127.0.0.1:8089"));
            server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
            server.start();
        }
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException notServedYet) {
            // first registration of this path
        }
        server.createContext(path, handler);
    }

    /** Stops serving path: requests to it then get 404, as from a server that is down. */
    public static synchronized void stop(String path) {
        if (server != null) {
            try {
                server.removeContext(path);
            } catch (IllegalArgumentException notServed) {
                // nothing to stop
            }
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Parses an application/x-www-form-urlencoded body. */
    public static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
