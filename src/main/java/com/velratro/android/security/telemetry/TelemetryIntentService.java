/*
 * Reads unsent completed events and unsent errors from DatabaseHelper and wraps them, with the
 * install id and the intent's trigger extras, into one JSON body. The body is posted through
 * HTTPManager. Only on 200 are exactly the rows that were read marked sent; any other status
 * leaves them for a later run. IntentService handles each start in turn on one worker thread, so
 * sends from this service never overlap.
 */
package com.velratro.android.security.telemetry;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import androidx.core.app.ServiceCompat;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.db_manager.db_util.DatabaseHelper;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Sends the stored, completed telemetry events and the stored error messages that were not sent
 * yet to the telemetry server as one JSON POST, and marks them sent when the server accepts it
 * (200). Extras: "TriggerType" (String, e.g. "OD", "RTURL") and "IsDSMUpdate" (boolean), sent
 * along. Started as a foreground service on O+ (K7Tasks.callTelemetryIntendService).
 */
public class TelemetryIntentService extends IntentService {
    private static final String LOG_TAG = "TelemetryIntentService";
    private static final int NOTIFICATION_ID = 1060;

    public TelemetryIntentService() {
        super("TelemetryIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From O on, a service started as a foreground service must call startForeground; below O
        // it runs as a plain background service.
        if (BFUtils.isAtleastO()) {
            Notification notification = BFUtils.displayNotification(this, getString(R.string.channel_Name),
                    getString(R.string.telemetry_service_notify_msg));
            if (BFUtils.isAtleastR()) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        }
        // The superclass queues the intent for onHandleIntent and by default returns
        // START_NOT_STICKY, so a killed send is not redelivered.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHelper db = new DatabaseHelper(this);
        try {
            // Events are matched on the enum ordinal, so ScanCompleteStatus is 3; reordering
            // TeleEnumHelper would change which stored rows match.
            JSONArray events = db.getUnsentEvents(TeleEnumHelper.ScanCompleteStatus.toPosition());
            JSONArray errors = db.getUnsentErrors();
            // Nothing pending means no request is made and nothing is logged.
            if (events.length() == 0 && errors.length() == 0) {
                return;
            }
            JSONObject body = new JSONObject();
            body.put("InstallId", BFUtils.getInstallationId(this));
            // If the extra is missing it is null, and org.json's put removes the key, so the body
            // then has no TriggerType.
            body.put("TriggerType", intent.getStringExtra("TriggerType"));
            body.put("IsDSMUpdate", intent.getBooleanExtra("IsDSMUpdate", false));
            body.put("Events", events);
            body.put("Errors", errors);
            int status = HTTPManager.getInstance().post(K7Application.TELEMETRY_SERVER_URL, body.toString()).getStatusCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // Only the rows in these arrays are marked, so rows stored after they were read
                // stay unsent for the next run.
                db.markEventsSent(events);
                db.markErrorsSent(errors);
            }
            // Logged for any status, including a failed send.
            BFUtilCommon.k7Log("Info", LOG_TAG, "Sent " + events.length() + " events, " + errors.length()
                    + " errors: status " + status, true);
        } catch (JSONException e) {
            // Nothing is marked sent on this path, so the same rows are tried again next time.
            BFUtilCommon.k7Log("Error", LOG_TAG, "Telemetry not sent: " + e.getMessage(), true);
        }
    }
}
