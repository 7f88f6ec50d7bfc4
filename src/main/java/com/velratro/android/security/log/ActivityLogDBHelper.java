/*
 * Persists ActivityLog entries in one SQLite table. addActivityLog opens the writable database,
 * inserts a single row and closes the database again, so each entry is written with its own open
 * and close.
 */
package com.velratro.android.security.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the activity log. The time is kept in milliseconds and the type by its enum name.
 */
public class ActivityLogDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "activity_log_db";
    private static final String TABLE_LOG = "activity_log";
    private static final String KEY_ID = "id";
    private static final String KEY_TIME = "time";
    private static final String KEY_ACTIVITY = "activity";
    private static final String KEY_DESCRIPTION = "description";

    public static final int DB_VERSION = 1;

    public ActivityLogDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so SQLite fills it with the next rowid; addActivityLog
        // never supplies it.
        db.execSQL("CREATE TABLE " + TABLE_LOG + "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_TIME + " INTEGER, "
                + KEY_ACTIVITY + " TEXT, " + KEY_DESCRIPTION + " TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change wipes every stored entry before the table is built again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        onCreate(db);
    }

    public void addActivityLog(ActivityLog log) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Time and activity must both be set, since both are dereferenced here.
        values.put(KEY_TIME, log.getTime().getTime());
        values.put(KEY_ACTIVITY, log.getActivity().name());
        values.put(KEY_DESCRIPTION, log.getDescription());
        db.insert(TABLE_LOG, null, values);
        db.close();
    }
}
