package com.velratro.android.security;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.velratro.android.security.util.BFUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class K7Application extends Application {

    // Every server address is built from this one setting, so runs and tests can point at
    // stand-ins on this machine.
    private static final String SERVER_BASE = System.getProperty("velratro.server.base", "http://127.0.0.1:8089");

    public static final String LICENSE_SERVER_URL = SERVER_BASE + "/licence";
    // No trailing slash: callers append "/devices/...".
    public static final String TRACKER_SERVER_URL = SERVER_BASE + "/tracker";
    public static final String SN_ACCOUNT_LOGIN_URL = SERVER_BASE + "/account/login";
    public static final String BACKUP = SERVER_BASE + "/backup/backup";
    public static final String RESTORE = SERVER_BASE + "/backup/restore";
    public static final String BACKUP_LIST = SERVER_BASE + "/backup/list";
    public static final String UPDATE_SERVER_URL = SERVER_BASE + "/update/defs.zip";
    public static final String TELEMETRY_SERVER_URL = SERVER_BASE + "/telemetry";
    public static final String MBO_URL = SERVER_BASE + "/mbo";

    // File being scanned, stored as "<filePath>\u0000<packageName>" and cleared after the scan.
    public static final String PREF_FILE_LAST_SCANNED = "LastScanned";
    public static final String PREF_KEY_LAST_SCANNED = "LastScannedFile";

    // Preference file: one boolean per permission name, true once the request was recorded.
    public static final String PERMISSIONS_STATUS = "PermissionsStatus";

    // Preference file and boolean key of the real-time Wi-Fi checker.
    public static final String WIFIPROTECTION = "WifiProtection";
    public static final String WIFICHECKER = "WifiChecker";

    // Telemetry master switch: nothing is stored or sent while it is false.
    public static boolean TELEMETRY_TRIGGER = true;

    // When false, the setup flow does not ask for the tracker permissions.
    public static boolean isTrackerEnabled = true;

    public static final String[] TRACKER_PERMISSION_Q_ABOVE = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE};

    public static final String[] TRACKER_PERMISSION_P_BELOW = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA};

    private static final String ACCESS_DENIED_PAGE = "<html><head><title>Access denied</title></head>"
            + "<body><h2>Access denied</h2><p>This site was blocked by web protection.</p></body></html>";

    // The PIN was entered in this session.
    private boolean mPinVerified = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // A new install gets its id, sent to the servers as InsId.
        if (BFUtils.getInstallationId(this) == null) {
            BFUtils.setInstallationId(this, UUID.randomUUID().toString());
        }
    }

    public boolean isPinVerified() {
        return mPinVerified;
    }

    public void setPinVerified(boolean pinVerified) {
        mPinVerified = pinVerified;
    }

    /**
     * Directory that holds the URL-scanner definition files.
     */
    public static String getAvdefsDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "avdefs");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Local page shown for a blocked URL, written on first use.
     */
    public static File getAccessDeniedPage(Context context) {
        File page = new File(context.getFilesDir(), "access_denied.html");
        if (!page.exists()) {
            try (FileOutputStream out = new FileOutputStream(page)) {
                out.write(ACCESS_DENIED_PAGE.getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return page;
    }
}
