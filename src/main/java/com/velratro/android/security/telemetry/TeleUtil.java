/*
 * Reads details of installed apps and APK files for telemetry: install time, installer, labels,
 * device-admin state and an icon hash. Installed apps are looked up by package name through the
 * PackageManager taken at construction. APK files go through apkInfo, which parses the archive and
 * points its paths at the file so that the label and icon come from it. Most lookups turn a
 * missing package or unreadable file into "". It also hands error messages to DatabaseHelper and
 * supplies the current time and the scan country.
 */
package com.velratro.android.security.telemetry;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.velratro.android.security.db_manager.db_util.DatabaseHelper;
import com.velratro.android.security.util.BFUtils;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Facts about apps and APK files for telemetry events, read from the PackageManager. Dates are
 * UTC "yyyy-MM-dd HH:mm:ss"; a value that cannot be read is "".
 */
public class TeleUtil {
    private final Context mContext;
    private final PackageManager mPackageManager;

    public TeleUtil(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    public void storeErrorMessageInDB(String message, String module, String date) {
        // A new helper is made on every call; nothing is kept open between calls.
        new DatabaseHelper(mContext).insertErrorMessage(message, module, date);
    }

    public String getCurrentDate() {
        return BFUtils.getCurrentDateTime();
    }

    public String getAppInstallTime(String packageName) {
        try {
            // firstInstallTime is in milliseconds since the epoch and stays the same across app
            // updates.
            long time = mPackageManager.getPackageInfo(packageName, 0).firstInstallTime;
            // A local formatter is used because SimpleDateFormat is not thread-safe. For example,
            // time 0 formats as "1970-01-01 00:00:00".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(time));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The package that installed the app (its store), "" when unknown. */
    public String getMarketName(String packageName) {
        try {
            // Null means the installer is not recorded, for example for an app installed from a
            // file; a package that is not installed throws and is caught below.
            String installer = mPackageManager.getInstallerPackageName(packageName);
            return installer == null ? "" : installer;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The label of the store app named by getMarketName; the package name when not installed. */
    public String getStoreName(String store) {
        // An empty value from getMarketName means the installer is unknown, so no label is looked
        // up.
        if (store == null || store.isEmpty()) {
            return "";
        }
        String label = getAppName(store);
        // An installed store yields its label. A store that is not installed makes getAppName
        // return "", so the package name itself is returned.
        return label.isEmpty() ? store : label;
    }

    public String getAppName(String packageName) {
        try {
            return mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean isDeviceAdmin(Context context, String packageName) {
        // This uses the context passed in, not mContext.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm.getActiveAdmins();
        // getActiveAdmins returns null, not an empty list, when no admin is active.
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** MD5 of the app's icon as PNG. */
    public String getLogoHashValue(String packageName) {
        try {
            return iconHash(mPackageManager.getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getLogoHashValueFromApk(String path) {
        ApplicationInfo info = apkInfo(path);
        // loadIcon can read the archive's resources only because apkInfo set sourceDir to the
        // file.
        return info == null ? "" : iconHash(info.loadIcon(mPackageManager));
    }

    public String getPackagenameFromApk(String path) {
        ApplicationInfo info = apkInfo(path);
        return info == null ? "" : info.packageName;
    }

    public String getNameFromApk(String path) {
        ApplicationInfo info = apkInfo(path);
        return info == null ? "" : info.loadLabel(mPackageManager).toString();
    }

    /** Where the scan ran: the device's country (BFUtils.getDeviceLocation needs location permission). */
    public String getScanLoc() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return BFUtils.getDeviceLocation(mContext);
        }
        // The fallback is the ISO 3166 three-letter code of the configured locale, for example
        // "USA", and it may be empty when the locale has no country.
        return mContext.getResources().getConfiguration().locale.getISO3Country();
    }

    // The archive's application info, with its paths set so that its label and icon can be loaded.
    private ApplicationInfo apkInfo(String path) {
        // Null when the file is not an APK that can be parsed.
        PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(path, 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        ApplicationInfo info = packageInfo.applicationInfo;
        info.sourceDir = path;
        info.publicSourceDir = path;
        return info;
    }

    private static String iconHash(Drawable icon) {
        Bitmap bitmap;
        // A bitmap drawable is hashed from its own bitmap, at its original size.
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            // Vector and color drawables can report -1 as their intrinsic size, and createBitmap
            // rejects sizes below 1. A ColorDrawable therefore ends up as a 1x1 bitmap.
            bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored, and equal pixels give equal bytes from
        // the same encoder.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The result is 32 lowercase hex characters.
        return DigestUtils.md5Hex(png.toByteArray());
    }
}
