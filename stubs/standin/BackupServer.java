/*
 * Stand-in for the backup server (K7Application.BACKUP, BACKUP_LIST, RESTORE under /backup): keeps
 * each backup under the email, product key and label it was sent with, lists them and returns the
 * chosen one. JSON in, JSON out, in the fields BackupRestore's screens read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests go by path suffix to one synchronized answer method, and any JSON or date-parse
 * failure, including a missing email or ProductKey, becomes a Not-OK reply that is still sent with
 * HTTP 200. Saving removes the old entry before putting the new one, so a re-saved label moves to
 * the end of the insertion-ordered map; a restore without a label keeps the last match, which is
 * the most recently saved backup.
 */
public class BackupServer implements HttpHandler {
    /** Stored backup requests by "email\nProductKey\nlabel", oldest first. */
    public static final Map<String, JSONObject> BACKUPS = new LinkedHashMap<String, JSONObject>();

    public static void start() throws IOException {
        StandInServer.serve("/backup", new BackupServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), new JSONObject(StandInServer.body(exchange))).toString();
        } catch (JSONException | ParseException e) {
            reply = "{\"status\":\"Not-OK\",\"message\":\"Invalid Parameter Or Parameter is Empty\"}";
        }
        StandInServer.reply(exchange, 200, "application/json", reply);
    }

    private static synchronized JSONObject answer(String path, JSONObject request) throws JSONException, ParseException {
        String owner = request.getString("email") + "\n" + request.getString("ProductKey") + "\n";
        if (path.endsWith("/backup")) {
            // The date the phone sent, kept also as epoch ms for the list.
            request.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(request.getString("last_backup_date")).getTime());
            String key = owner + request.optString("backupLabel");
            BACKUPS.remove(key);
            BACKUPS.put(key, request);
            return new JSONObject().put("status", "OK").put("message", "Backup saved: " + request.optInt("contactCount") + " contacts");
        }
        if (path.endsWith("/list")) {
            JSONArray labels = new JSONArray();
            for (Map.Entry<String, JSONObject> e : BACKUPS.entrySet()) {
                if (e.getKey().startsWith(owner)) {
                    labels.put(new JSONObject().put("Name", e.getValue().optString("backupLabel"))
                            .put("last_backup_date", String.valueOf(e.getValue().getLong("time"))));
                }
            }
            if (labels.length() == 0) {
                return new JSONObject().put("status", "OK").put("code", 463).put("message", "No backups found for this account");
            }
            return new JSONObject().put("status", "OK").put("code", 200)
                    .put("message", new JSONObject().put("labelList", labels).toString());
        }
        if (path.endsWith("/restore")) {
            // Without a label the latest backup of the account is returned.
            JSONObject chosen = null;
            for (Map.Entry<String, JSONObject> e : BACKUPS.entrySet()) {
                if (request.has("backupLabel") ? e.getKey().equals(owner + request.getString("backupLabel")) : e.getKey().startsWith(owner)) {
                    chosen = e.getValue();
                }
            }
            if (chosen == null) {
                return notOk("No backup found with this label");
            }
            return new JSONObject().put("status", "OK").put("message", new JSONObject()
                    .put("backupcontent", chosen.getJSONObject("backupcontent"))
                    .put("last_backup_date", chosen.getString("last_backup_date"))
                    .put("contactCount", chosen.opt("contactCount"))
                    .put("SMSCount", chosen.opt("SMSCount")));
        }
        return notOk("Unknown request");
    }

    private static JSONObject notOk(String message) throws JSONException {
        return new JSONObject().put("status", "Not-OK").put("message", message);
    }
}
