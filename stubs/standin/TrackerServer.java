/*
 * Stand-in for the anti-theft tracker server (K7Application.TRACKER_SERVER_URL, path /tracker):
 * JSON POSTs, each answered 200 with {status, deviceid, message}, status an APIResponseStatus name.
 * It keeps in memory the accounts (email and the password the device registration sent, or the
 * account's own password when it sent the account-login certkey, or the one set since), the
 * devices with the data they sent, the sign-in sessions (a cookie) and the mails it would send
 * (a PIN, a password reset).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer implements HttpHandler {
    private static final String PATH = "/tracker";

    /** email -> password */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** device id -> the device data it sent, with "EmailId" = its owner */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** "email: what was mailed" */
    public final List<String> mails = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Serves a tracker with no accounts yet and returns it. */
    public static TrackerServer start() throws IOException {
        TrackerServer tracker = new TrackerServer();
        StandInServer.serve(PATH, tracker);
        return tracker;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
        } catch (RuntimeException notJson) {
            answer(exchange, "Failed", null, "the request is not JSON");
            return;
        }
        String signedIn = sessions.get(cookie(exchange));
        String email = text(request, "EmailId");
        String password = text(request, "Password");
        JsonObject device = devices.get(text(request, "deviceid"));
        boolean owner = device != null && text(device, "EmailId").equals(signedIn != null ? signedIn : email);
        switch (exchange.getRequestURI().getPath().substring(PATH.length())) {
            case "/devices/new/":
                register(exchange, request, signedIn);
                break;
            case "/user/login/":
                if (!email.isEmpty() && password.equals(accounts.get(email))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, email);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                    answer(exchange, "LoginSuccess", null, "signed in");
                } else {
                    answer(exchange, "Failed", null, "wrong email or password");
                }
                break;
            case "/user/forgot/step1/":
                if (accounts.containsKey(email)) {
                    mails.add(email + ": password reset link");
                    answer(exchange, "ForgotPasswordSuccess", null, "reset link mailed");
                } else {
                    answer(exchange, "Failed", null, "no such account");
                }
                break;
            case "/devices/forgotPIN/":
                if (owner && device.has("LockPIN")) {
                    mails.add(email + ": PIN " + text(device, "LockPIN"));
                    answer(exchange, "ForgotPINSuccess", null, "PIN mailed");
                } else {
                    answer(exchange, "Failed", null, "no such device for this account");
                }
                break;
            case "/user/updateprofile/":
                if (signedIn != null && !password.isEmpty()) {
                    accounts.put(signedIn, password);
                    answer(exchange, "PasswordChangeSuccess", null, "password changed");
                } else {
                    answer(exchange, "Failed", null, "sign in first");
                }
                break;
            case "/devices/updatedevicedata/":
                if (owner) {
                    merge(device, request);
                    answer(exchange, "DeviceRegistrationSuccess", text(request, "deviceid"), "device data updated");
                } else {
                    answer(exchange, "Failed", null, "no such device for this account");
                }
                break;
            default:
                StandInServer.reply(exchange, 404, "text/plain", "not found");
        }
    }

    // With userInfo the account is created or its password set to the one sent (the account's
    // own password when the certkey of its login is sent); without, the session's user owns the device. A device is known again by its UID.
    private void register(HttpExchange exchange, JsonObject request, String owner) throws IOException {
        JsonObject data = request.getAsJsonObject("device_data");
        JsonObject userInfo = request.getAsJsonObject("userInfo");
        if (userInfo != null) {
            owner = text(userInfo, "EmailId");
            if (owner.isEmpty() || text(userInfo, "Password").isEmpty()) {
                answer(exchange, "Failed", null, "EmailId and Password are required");
                return;
            }
            String password = text(userInfo, "Password");
            // The certkey is proof of the account login: the account keeps its own password.
            accounts.put(owner, password.equals(AccountServer.CERTKEYS.get(owner)) ? AccountServer.password(owner) : password);
        }
        if (owner == null || data == null) {
            answer(exchange, "Failed", null, "sign in first");
            return;
        }
        String id = null;
        for (Map.Entry<String, JsonObject> known : devices.entrySet()) {
            if (text(known.getValue(), "EmailId").equals(owner) && text(known.getValue(), "UID").equals(text(data, "UID"))) {
                id = known.getKey();
            }
        }
        if (id == null) {
            id = String.valueOf(devices.size() + 1);
            devices.put(id, new JsonObject());
        }
        merge(devices.get(id), data);
        devices.get(id).addProperty("EmailId", owner);
        answer(exchange, "DeviceRegistrationSuccess", id, "device registered");
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> field : from.entrySet()) {
            into.add(field.getKey(), field.getValue());
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        return header != null && header.startsWith("session=") ? header.substring(8) : "";
    }

    private static void answer(HttpExchange exchange, String status, String deviceId, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("deviceid", deviceId);
        reply.addProperty("message", message);
        StandInServer.reply(exchange, 200, "application/json", reply.toString());
    }
}
