package com.velratro.android.security.web_protection;

import android.net.Uri;

/**
 * The stock browser's bookmarks and history provider (the value of the former
 * android.provider.Browser.BOOKMARKS_URI) and the columns read from it.
 */
public class BookmarkColumns {
    public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
    public static final String URL = "url";
    public static final String DATE = "date";
}
