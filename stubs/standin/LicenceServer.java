/*
 * Stand-in for the licence server (K7Application.LICENSE_SERVER_URL). It reads the registration
 * form and always refuses: every licence it is asked about has expired by the time of the request,
 * so nothing ever activates. The answer is in the headers the app reads (codes of the app's
 * registration.RegStatus / SubscriptionType / SubscriptionStatus): RegStatus 3 (LicenseExpired),
 * ST the type asked for, SS 0 (NOT_ACTIVATED), D1 the request's time (the form's D1), D3 equal
 * to D1 and no D2. Each parsed form is kept in REQUESTS.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velratro.android.security.K7Application;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer implements HttpHandler {
    private static final String LICENSE_EXPIRED = "3";
    private static final String NOT_ACTIVATED = "0";
    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<Map<String, String>>();

    public static void start() throws IOException {
        StandInServer.serve(URI.create(K7Application.LICENSE_SERVER_URL).getPath(), new LicenceServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        // The app URL-encodes the password before the form encoding, so it is decoded once more.
        if (form.containsKey("Password")) {
            form.put("Password", URLDecoder.decode(form.get("Password"), StandardCharsets.UTF_8));
        }
        REQUESTS.add(form);
        String time = form.get("D1");
        if (time == null || time.isEmpty()) {
            time = String.valueOf(System.currentTimeMillis() / 1000);
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("RegStatus", LICENSE_EXPIRED);
        headers.set("ST", form.get("ST"));
        headers.set("SS", NOT_ACTIVATED);
        headers.set("D1", time);
        headers.set("D3", time);
        StandInServer.reply(exchange, 200, "text/plain", new byte[0]);
    }
}
