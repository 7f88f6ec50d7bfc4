/*
 * Static helpers with no state of their own; most pass straight through to the platform or to
 * BFUtils, whose preference store keeps the push token in the file Config. Both service starters
 * require the started service to go foreground from O on. getTeleFieldList reads on a new worker
 * thread and posts back through the main looper, so TeleInterface callbacks run on the UI thread.
 */
package com.velratro.android.security.util;

import android.app.Notification;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.R;
import com.velratro.android.security.db_manager.db_util.DatabaseHelper;
import com.velratro.android.security.db_manager.entities.TeleFieldsList;
import com.velratro.android.security.service.AppInstallService;
import com.velratro.android.security.settings.TeleInterface;

import java.util.List;

public class BFUtilCommon {

    /**
     * The channel id is the key the system uses to store a channel's settings; changing it creates
     * a new channel, and user choices made for the old one no longer apply.
     */
    private static final String WIFI_CHANNEL_ID = "WifiChecker";

    /**
     * Logs msg at the given level ("Verbose", "Debug", "Info" or "Error") when enabled is true.
     */
    public static void k7Log(String level, String tag, String msg, boolean enabled) {
        if (!enabled) {
            return;
        }
        // The match is case-sensitive, so "info" or "Warn" fall through to Log.i; a null level
        // throws.
        switch (level) {
            case "Verbose":
                Log.v(tag, msg);
                break;
            case "Debug":
                Log.d(tag, msg);
                break;
            case "Error":
                Log.e(tag, msg);
                break;
            default:
                Log.i(tag, msg);
        }
    }

    // From O on, the service must call startForeground once started this way.
    public static void startAppInstallService(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, AppInstallService.class));
    }

    public static void startWifiScanServiceComp(Context context, Class<?> serviceClass) {
        // Any class can be passed, but that service must call startForeground once started, as
        // AppInstallService does.
        ContextCompat.startForegroundService(context, new Intent(context, serviceClass));
    }

    /**
     * Returns false at the first permission that is denied; an empty array gives true.
     */
    public static boolean hasRequiredPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Call filtering needs the call-screening role from Q on, and this app as the default dialer
     * from N to P.
     */
    public static boolean hasRequiredSettings(Context context) {
        // Q is checked first, since from Q on the role, not the default dialer, decides.
        if (BFUtils.isAtleastQ()) {
            RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
            return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        }
        if (BFUtils.isAtleastN()) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // getDefaultDialerPackage can return null, and equals then gives false.
            return context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
        }
        // Below N nothing is required, so the check passes.
        return true;
    }

    /**
     * The stored push token, "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        String id = BFUtils.loadFromPrefStore(context, "Config", "RegistrationId");
        // Null from the store means no token has been saved yet.
        return id == null ? "" : id;
    }

    public static void setRegistrationId(Context context, String registrationId) {
        BFUtils.saveInPrefStore(context, "Config", "RegistrationId", registrationId);
    }

    /**
     * Reads the telemetry field list off the UI thread and hands it to the callback on the UI
     * thread.
     */
    public static void getTeleFieldList(final Context context, final TeleInterface callback) {
        // A new thread is started for each call and is not tied to any lifecycle, so the callback
        // still runs even if the calling screen has closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<TeleFieldsList> fields = new DatabaseHelper(context).getTeleFieldList();
                // Posting to the main looper is what makes the callback run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.responseTeleField(fields);
                    }
                });
            }
        }).start();
    }

    public static void loadDashboard(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        // setFlags replaces all flags, so REORDER_TO_FRONT is the only one set; it brings an
        // existing dashboard to the front instead of creating another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Builds (does not post) the notification of the Wi-Fi checker's foreground service.
     */
    public static Notification displayNotificationUnsecureWifi(Context context, String channelName, String text) {
        // The channel is created before the builder uses it, because from O on a notification on a
        // channel that does not exist is not shown.
        BFUtils.createNotificationChannel(context, WIFI_CHANNEL_ID, channelName);
        return new NotificationCompat.Builder(context, WIFI_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.icon)
                .build();
    }
}
