/*
 * Runs as a sticky started service that observes the browser history provider from onCreate until
 * onDestroy. Each change notification arrives on the main thread and calls checkLatestUrl. That
 * method reads only the newest URL by date and skips it when web protection is off or when it
 * equals the last URL seen; otherwise it hands the URL to the native scanner. A zero result clears
 * PopupMalwareProtection's shared allowance. A nonzero result, unless the URL equals that
 * allowance, deletes the URL's history rows and opens the popup in a new task.
 */
package com.velratro.android.security.web_protection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velratro.android.security.web_protection.scanner.NativeScanner;

/**
 * Watches the stock browser's history (BookmarkColumns.BOOKMARKS_URI). On each change the most
 * recently visited URL is scanned; a listed one (unless allowed once) is removed from the history
 * and PopupMalwareProtection is shown for it. A clean URL clears the one-time allowance.
 */
public class UrlWatcherService extends Service {

    private static final String BROWSER_PACKAGE = "com.android.browser";
    /**
     * Starts empty, so the first non-null URL is always scanned. It is set before scanning, so a
     * URL is scanned once per appearance at the top of the history, whatever the result.
     */
    private String mLastUrl = "";
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            checkLatestUrl();
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, UrlWatcherService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing true also reports changes to URIs below the bookmarks URI.
        getContentResolver().registerContentObserver(BookmarkColumns.BOOKMARKS_URI, true, mObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the observer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkLatestUrl() {
        if (!WebProtectionConfig.load(this).isEnabled()) {
            return;
        }
        Cursor cursor = getContentResolver().query(BookmarkColumns.BOOKMARKS_URI,
                new String[]{BookmarkColumns.URL}, null, null, BookmarkColumns.DATE + " DESC");
        if (cursor == null) {
            return;
        }
        String url;
        try {
            // Returns (the finally still closes the cursor) when the history is empty, the newest
            // URL is null, or it equals the last URL checked. url is assigned inside the condition
            // so it is read before the cursor closes.
            if (!cursor.moveToFirst() || (url = cursor.getString(0)) == null || url.equals(mLastUrl)) {
                return;
            }
        } finally {
            cursor.close();
        }
        mLastUrl = url;
        // A result of zero counts as clean, and clearing allowedURL means a URL allowed once is
        // blocked again if it reappears after a clean one.
        if (NativeScanner.K7UrlScn_scan_url(url) == 0) {
            PopupMalwareProtection.allowedURL = "";
            return;
        }
        if (url.equals(PopupMalwareProtection.allowedURL)) {
            return;
        }
        // Removes every history row whose URL matches exactly, before the popup opens.
        getContentResolver().delete(BookmarkColumns.BOOKMARKS_URI, BookmarkColumns.URL + "=?", new String[]{url});
        Intent intent = new Intent(this, PopupMalwareProtection.class);
        intent.putExtra("URL", url);
        intent.putExtra("PackageName", BROWSER_PACKAGE);
        // NEW_TASK is needed because the activity is started from a Service, which has no task of
        // its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
