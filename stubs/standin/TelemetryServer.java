/*
 * Stand-in for the telemetry server (K7Application.TELEMETRY_SERVER_URL): keeps each JSON report
 * posted to it, in order, and accepts it with 200. A body that is not a JSON object gets 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryServer implements HttpHandler {
    private static final List<JSONObject> reports = new ArrayList<JSONObject>();

    public static void start() throws IOException {
        StandInServer.serve("/telemetry", new TelemetryServer());
    }

    /** The reports received so far, oldest first. */
    public static synchronized List<JSONObject> reports() {
        return new ArrayList<JSONObject>(reports);
    }

    public static synchronized void clear() {
        reports.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject report;
        try {
            report = new JSONObject(StandInServer.body(exchange));
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", "not a JSON object");
            return;
        }
        synchronized (TelemetryServer.class) {
            reports.add(report);
        }
        StandInServer.reply(exchange, 200, "application/json", "{\"status\":\"ok\"}");
    }
}
